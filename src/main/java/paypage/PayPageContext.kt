/*
 * A mutable holder for the pay page's context JSON and flow id, which the activity sends as
 * redirect extras.
 */
package paypage

class PayPageContext {
  var contextJson: String? = null
  var flowId: String? = null
}
