/*
 * Holds the payment screen's state. It reads the request and `openIntentWithApp` from the argument
 * bundle and exposes `navigationState` and `loadingState` LiveData for the UI to observe. It also
 * owns a main-thread coroutine scope whose `SupervisorJob` is cancelled in `onCleared`.
 * `callPgApi` runs against this state and finishes through `handlePaymentResponse`, which turns
 * the response into one navigation action.
 */
package b2b.pg.ui

import android.os.Bundle

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import core.AnalyticsManager
import core.ObjectFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import models.JsonModel
import models.SDKContext

import navigation.FinishWithResponse
import navigation.NavigationEvent
import navigation.OpenIntent
import navigation.OpenRedirectUrl
import navigation.UpiCollect

import payloads.B2bPgPayResponse

import paypage.PayPageContext

import request.B2bPgV2RequestInternal

import util.SdkUtils

class B2bPgViewModel(
  internal val context: ObjectFactory,
  args: Bundle?
) : ViewModel() {
   /**
    * Raw body of the last successful call, stored by `handlePaymentResponse`; it may be null.
    */
   var response: String? = null
   /**
    * Null when the bundle lacks the key; `OpenIntent` then receives "".
    */
   private val openIntentWithApp = args?.getString("openIntentWithApp")

   init {
      val hasSdkContext = args?.getParcelable<SDKContext>("sdk_context") is SDKContext
   }

   internal val navigationState = MutableLiveData<Any?>()
   internal val loadingState = MutableLiveData<Any?>(false)
   /**
    * The bundle's "request" entry must be a `B2bPgV2RequestInternal`, or this cast throws during
    * construction.
    */
   internal val request = args?.getSerializable("request") as B2bPgV2RequestInternal
   private val job = SupervisorJob()
   /**
    * The Main dispatcher keeps the `.value` assignments on LiveData on the main thread, which
    * `setValue` requires.
    */
   internal val scope = CoroutineScope(Dispatchers.Main + job)
   internal val mappingInfo = PayPageContext()

   companion object {
       // `@JvmStatic` lets Java callers invoke this without an instance. It sends one event
       // carrying the three properties, and any exception is ignored.
       @JvmStatic
       fun logOpenAppFailure(intentUri: String, targetPackageName: String, failureReason: String) {
           val properties = mapOf(
               "intentUri" to intentUri,
               "targetPackageName" to targetPackageName,
               "failureReason" to failureReason
           )
           try {
               val analyticsManager = SdkUtils.getObjectFactory().get(AnalyticsManager::class.java)
               val event = analyticsManager.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
               for ((key, value) in properties) {
                   event.putProperty(value, key)
               }
               analyticsManager.send(event)
           } catch (ignored: Exception) {
           }
       }

    }

   override fun onCleared() {
      // Cancelling the job cancels every coroutine started in `scope`, including a pending
      // `callPgApi`.
      job.cancel()
   }

   /**
    * Action order: an unparsable response gives `FinishWithResponse`; UPI_COLLECT gives
    * `UpiCollect`; a non-blank intentUrl gives `OpenIntent`; a non-blank redirectUrl gives
    * `OpenRedirectUrl`; otherwise `FinishWithResponse`. For example, intentUrl "" with redirectUrl
    * "x" opens the redirect.
    */
   internal fun handlePaymentResponse(responseString: String?) {
      response = responseString

      try {
         val analyticsManager = SdkUtils.getObjectFactory().get(AnalyticsManager::class.java)
         analyticsManager.send(analyticsManager.createEvent("B2B_PG_API_CALL_SUCCESS"))
      } catch (ignored: Exception) {
      }

      val payResponse = JsonModel.fromJson(responseString, context, B2bPgPayResponse::class.java)
      val action = if (payResponse != null) {
            if ((payResponse.get("paymentModeType") as String?) == "UPI_COLLECT") {
               UpiCollect
            }
            else {
               val intentUrl = payResponse.get("intentUrl") as String?

               if (!intentUrl.isNullOrBlank()) {
                  OpenIntent(
                     intentUrl,
                     openIntentWithApp ?: ""
                  )
               } else {
                  val redirectUrl = payResponse.get("redirectUrl") as String?

                  if (!redirectUrl.isNullOrBlank()) {
                     OpenRedirectUrl(
                        redirectUrl,
                        mappingInfo
                     )
                  } else {
                     FinishWithResponse(responseString)
                  }
               }
            }

         } else {
            FinishWithResponse(responseString)
         }
      // The navigation event is posted before loading is cleared.
      navigationState.value = NavigationEvent(action)
      loadingState.value = false
   }


}
