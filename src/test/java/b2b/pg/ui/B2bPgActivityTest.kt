/*
 * Robolectric tests that drive B2bPgActivity end to end against a local HTTP gateway. Each pay
 * call runs the screen until it finishes or starts an activity. Each test then checks what the
 * gateway received, the result or started intent, and the AnalyticsManager log lines. The inputs
 * that vary are the stored environment, token, request type and payment mode.
 */
package b2b.pg.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper

import core.ObjectFactory

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import request.B2bPgV2RequestInternal

import stubs.GatewayStandIn
import stubs.openScreen as pay

@RunWith(RobolectricTestRunner::class)
class B2bPgActivityTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own server on a new port, and
   * the apihost properties point at that server.
   */
  private val gateway = GatewayStandIn()

  @After
  fun close() = gateway.close()

  private fun result(activity: Activity, key: String) = shadowOf(activity).resultIntent.getStringExtra(key)

  /**
   * A prefix match, because the log line is the event name followed by its property map.
   */
  private fun logged(event: String) = ShadowLog.getLogsForTag("AnalyticsManager").any { it.msg.startsWith(event) }

  @Test
  fun payCallGoesToTheEnvironmentsUrlWithItsScheme() {
    // PRODUCTION and STAGE expect the O-Bearer scheme under b2b-pg, and the simulators expect
    // plain Bearer under pg-sandbox. PAY_PAGE maps to checkout and PAY to payments; e.g. STAGE
    // with PAY expects "O-Bearer t0k /API_STAGE/apis/b2b-pg/payments/v2/sdk/pay".
    for ((environment, requestType, url) in listOf(
      Triple("PRODUCTION", "PAY_PAGE", "O-Bearer t0k /API_PRODUCTION/apis/b2b-pg/checkout"),
      Triple("STAGE", "PAY", "O-Bearer t0k /API_STAGE/apis/b2b-pg/payments"),
      Triple("SIMULATOR_UAT", "PAY_PAGE", "Bearer t0k /SIMULATOR_UAT/apis/pg-sandbox/checkout"),
      Triple("SIMULATOR_STAGE", "PAY", "Bearer t0k /SIMULATOR_STAGE/apis/pg-sandbox/payments")
    )) {
      pay("""{"type":"CARD"}""", requestType, environment = environment)
      val (path, authorization, body) = gateway.received!!
      assertEquals("$url/v2/sdk/pay", "$authorization $path")
      // The payment mode string is embedded as a JSON object, next to an empty sdkContext.
      assertEquals("""{"paymentMode":{"type":"CARD"},"sdkContext":{}}""", body.toString())
    }
    // A payment mode that cannot be parsed is left out of the body rather than stopping the call,
    // and an APIHelperV2 log line carries the exception.
    pay("not json")
    assertEquals("""{"sdkContext":{}}""", gateway.received!!.third.toString())
    assertTrue(ShadowLog.getLogsForTag("APIHelperV2").any { it.throwable != null })
  }

  @Test
  fun responseLeadsToItsNavigation() {
    // The gateway turns each payment-mode key except type into a query parameter, so "@" arrives
    // as %40, and the intent is bound to the default app, com.bank.
    val intent = shadowOf(pay("""{"type":"UPI_INTENT","pa":"shop@bank"}""")).nextStartedActivity
    assertEquals("upi://pay?pa=shop%40bank com.bank", "${intent.data} ${intent.`package`}")
    assertTrue(logged("B2B_PG_API_CALL_SUCCESS"))

    // commit writes synchronously, so the flow id is stored before the next call reads it.
    ObjectFactory.storedValues.edit().putString("flowId", "flow-1").commit()
    // A PAY_PAGE call goes to the checkout path, so the answer redirects to /pay-page; the stored
    // flow id and the stored mappingId travel as extras.
    val redirect = shadowOf(pay("""{"type":"CARD"}""", "PAY_PAGE")).nextStartedActivity
    assertEquals("${gateway.baseUrl}/pay-page flow-1", "${redirect.data} ${redirect.getStringExtra("flowId")}")
    assertEquals("""{"mappingId":"${ObjectFactory.getStoredValue("mappingId")}"}""", redirect.getStringExtra("contextJson"))

    // A UPI_COLLECT answer and a typeless PENDING answer both finish with RESULT_OK and the raw
    // answer JSON under "response".
    for ((paymentMode, answer) in listOf(
      """{"type":"UPI_COLLECT"}""" to """{"paymentModeType":"UPI_COLLECT"}""", "{}" to """{"state":"PENDING"}"""
    )) {
      val activity = pay(paymentMode)
      assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
      assertEquals(answer, result(activity, "response"))
    }
  }

  @Test
  fun failureShowsItsError() {
    // An empty token leaves nothing after "Bearer", so the gateway answers 401, and its body
    // becomes the "error" extra.
    val activity = pay("{}", token = "")
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    assertEquals("""{"error":"no token"}""", result(activity, "error"))
    assertTrue(logged("""B2B_PG_API_CALL_FAILED {responseCode=401, error={"error":"no token"}}"""))
    assertEquals(false, activity.viewModel.loadingState.value)

    // With the server stopped, the connection fails, and post reports status -1.
    gateway.close()
    assertEquals("Something went wrong: -1", result(pay("{}"), "error"))
    // With no active network, the screen finishes with its own message instead.
    shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    assertEquals("Network unavailable.", result(pay("{}"), "error"))
  }

  @Test
  fun appThatCannotOpenTheIntentIsLogged() {
    // checkActivities makes startActivity throw ActivityNotFoundException when nothing resolves
    // the intent, which leads to the log-and-finish branch.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    assertTrue(pay("""{"type":"UPI_INTENT","pa":"shop@bank"}""").isFinishing)
    assertTrue(logged("B2B_PG_OPEN_APP_FOR_INTENT_FAILED {intentUri=upi://pay?pa=shop%40bank, targetPackageName=com.bank"))
  }

  @Test
  fun leavingTheScreenCancelsTheCall() {
    val request = B2bPgV2RequestInternal("t0k", "PAY", """{"type":"UPI_COLLECT"}""")
    // The main looper is idled once so that the call starts before destroy.
    val screen = Robolectric.buildActivity(B2bPgActivity::class.java, Intent().putExtra("request", request)).create()
    shadowOf(Looper.getMainLooper()).idle()
    screen.destroy()
    // Waits up to about two seconds (400 × 5 ms) for the request to arrive, then 200 ms more, so
    // an answer that outlived destroy would have posted an event.
    repeat(400) { if (gateway.received == null) Thread.sleep(5) }
    Thread.sleep(200)
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(screen.get().viewModel.navigationState.value)
  }

  @Test
  fun missingRequestFailsConstruction() {
    // Without a "request" extra, building the screen must throw NullPointerException.
    assertThrows(NullPointerException::class.java) { Robolectric.buildActivity(B2bPgActivity::class.java).create() }
  }
}
