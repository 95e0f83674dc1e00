/*
 * Sends the B2B payment request for a view model and routes the result back into it. The URL and
 * Authorization header are chosen by environment. The pay request gets the payment mode and SDK
 * context, and the body is posted inside `async`, which is awaited at once, so the caller suspends
 * until the post returns. On failure it sends an analytics event and emits a `ShowError` event. On
 * success it first fills `mappingInfo` for pay-page requests and then hands the body to
 * `handlePaymentResponse`.
 */
package b2b.pg.ui

import android.content.Context
import android.net.ConnectivityManager

import api.post

import config.Environment

import core.AnalyticsManager
import core.ObjectFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import logging.Logger

import mapping.MappingIdProvider

import models.SDKContext

import navigation.NavigationEvent
import navigation.ShowError

import network.APIManager
import network.ApiHost

import org.json.JSONObject

import payloads.B2bPgPayRequest

import util.SdkUtils

/**
 * `with(viewModel)` resolves `context`, `request`, `navigationState`, `loadingState` and
 * `mappingInfo` against the view model, so this function shares and mutates its state.
 */
internal suspend fun CoroutineScope.callPgApi(viewModel: B2bPgViewModel) {
  with(viewModel) {
    val apiCall = async {
        val oplyContext = context.get(SDKContext::class.java)
        Logger.debug(null, "APIHelperV2", "starting pg payment api call")
        val headerMap = mutableMapOf<String, String>()
        // The token gets an environment-dependent prefix. PRODUCTION with token "abc" gives
        // "O-Bearer abc", and any environment outside PRODUCTION and STAGE gives "Bearer abc".
        val authorizationHeader = run {
            when (SdkUtils.getEnvironment(context)) {
                Environment.PRODUCTION, Environment.STAGE -> "O-Bearer "
                else -> "Bearer "
            }
        } + request.token
        headerMap["Authorization"] = authorizationHeader
        val connectionManager = context.get(APIManager::class.java)
        val suffix = if (request.requestType == "PAY_PAGE")
            "/checkout"
        else
            "/payments"
        // Only PRODUCTION and STAGE use `apiPath` below. For example, a PAY_PAGE request on STAGE
        // posts to the API_STAGE base URL + "/apis/b2b-pg/checkout/v2/sdk/pay".
        val apiPath = when (SdkUtils.getEnvironment(context)) {
            Environment.PRODUCTION, Environment.STAGE,
            Environment.SIMULATOR_UAT -> "/apis/b2b-pg"

            else -> "/apis/pg"
        }
        val url = "$suffix/v2/sdk/pay"

        // Sandbox environments use their own API path
        val finalUrl = when (SdkUtils.getEnvironment(context)) {
            Environment.PRODUCTION -> "${ApiHost.API_PRODUCTION.baseUrl}$apiPath"
            Environment.SIMULATOR_UAT -> "${ApiHost.SIMULATOR_UAT.baseUrl}/apis/pg-sandbox"
            Environment.STAGE -> "${ApiHost.API_STAGE.baseUrl}$apiPath"
            Environment.SIMULATOR_STAGE -> "${ApiHost.SIMULATOR_STAGE.baseUrl}/apis/pg-sandbox"
        } + url
        val payRequest = context.get(B2bPgPayRequest::class.java)
        try {
            // If `paymentModeJson` does not parse, the error is only logged and the request is
            // sent without a "paymentMode" entry. Note that `put` takes the value first and the
            // key second.
            val paymentModeJsonObject = JSONObject(request.paymentModeJson)
            payRequest.put(paymentModeJsonObject, "paymentMode")
        } catch (e: Exception) {
            Logger.debug(e, "APIHelperV2", "error while creating JSONObject from paymentModeJsonString : ${e.message}")
        }
        payRequest.put(oplyContext.jsonObject, "sdkContext")
        val requestBody = payRequest.toJsonString()
        connectionManager.post(finalUrl, requestBody, headerMap)
    }
    // Any exception thrown by the post inside `async` is rethrown here.
    val apiResponse = apiCall.await()
    if (!apiResponse.isSuccess) {
        Logger.debug(null, "PgV2Vm", "api call failure")
        // The error text depends on connectivity. When connected, it is the response body, or
        // "Something went wrong: 500" for status 500 with a null body. When there is no active
        // network, it is "Network unavailable.".
        val cm = ObjectFactory.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val statusCode = apiResponse.statusCode
        val errorMessage =
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting) apiResponse.body
                ?: "Something went wrong: $statusCode" else "Network unavailable."

        val properties = mapOf("responseCode" to "$statusCode", "error" to errorMessage)
        // Analytics failures are swallowed so that they cannot stop the error navigation below.
        try {
            val analyticsManager = SdkUtils.getObjectFactory().get(AnalyticsManager::class.java)
            val event = analyticsManager.createEvent("B2B_PG_API_CALL_FAILED")
            for ((key, value) in properties) {
                event.putProperty(value, key)
            }
            analyticsManager.send(event)
        } catch (ignored: Exception) {
        }
        navigationState.value = NavigationEvent(
            ShowError(
                errorMessage
            )
        )
        loadingState.value = false
    } else {
        Logger.debug(null, "PgV2Vm", "api call success")
        // This must run before `handlePaymentResponse`, because an `OpenRedirectUrl` action
        // carries `mappingInfo`. `contextJson` becomes {"mappingId": …}, and `flowId` falls back
        // to "" when nothing is stored.
        if (request.requestType == "PAY_PAGE") {
            Logger.debug(null, "PgV2Vm", "updating pay page context")

            val mappingId = MappingIdProvider.fetchMappingId(context)
            mappingInfo.contextJson = JSONObject()
                .put("mappingId", mappingId).toString()
            mappingInfo.flowId = ObjectFactory.getStoredValue("flowId") as String? ?: ""
        }
        handlePaymentResponse(apiResponse.body)
    }
  }
}
