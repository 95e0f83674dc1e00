/*
 * Actions that the view model wraps in NavigationEvent. The activity dispatches on the action's
 * class, and UpiCollect carries no data.
 */
package navigation

import paypage.PayPageContext

class NavigationEvent(val action: Any)

class ShowError(val message: String)

class FinishWithResponse(val response: String?)

class OpenIntent(val intentUrl: String, val packageName: String)

class OpenRedirectUrl(val redirectUrl: String, val payPageContext: PayPageContext)

object UpiCollect
