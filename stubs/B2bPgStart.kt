/* The start: B2bPgActivity under Robolectric against the stand-in gateway. */
package stubs

import android.content.Intent
import android.os.Looper

import b2b.pg.ui.B2bPgActivity

import core.ObjectFactory

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import request.B2bPgV2RequestInternal

@RunWith(RobolectricTestRunner::class)
class B2bPgStart {
  @Test
  fun start() = GatewayStandIn().use {
    val setting = { name: String, default: String -> System.getProperty(name, default) }
    val screen = shadowOf(openScreen(
      setting("paymentMode", """{"type":"CARD"}"""), setting("requestType", "PAY_PAGE"), setting("token", "token"),
      setting("environment", "PRODUCTION"), setting("openIntentWithApp", "")
    ))
    println(screen.peekNextStartedActivity()?.let { "opened ${it.data} in ${it.`package`} ${it.extras}" }
      ?: "finished ${screen.resultCode} ${screen.resultIntent?.extras}")
  }
}

/** Runs the screen with a request until it finishes or opens something. */
fun openScreen(
  paymentMode: String, requestType: String = "PAY", token: String = "t0k", environment: String = "STAGE",
  openIntentWithApp: String = "com.bank"
): B2bPgActivity {
  val app = RuntimeEnvironment.getApplication()
  ObjectFactory.appContext = app
  ObjectFactory.storedValues.edit().putString("environment", environment).commit()
  shadowOf(app).clearNextStartedActivities()
  val intent = Intent().putExtra("request", B2bPgV2RequestInternal(token, requestType, paymentMode))
    .putExtra("openIntentWithApp", openIntentWithApp)
  val activity = Robolectric.buildActivity(B2bPgActivity::class.java, intent).create().get()
  val deadline = System.currentTimeMillis() + 10_000
  while (!activity.isFinishing && shadowOf(activity).peekNextStartedActivity() == null &&
    System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
  return activity
}
