/*
 * Serializable so that it can travel as the "request" intent extra.
 */
package request

import java.io.Serializable

class B2bPgV2RequestInternal(
  val token: String,
  val requestType: String,
  val paymentModeJson: String
) : Serializable
