/*
 * Runs the payment screen. onCreate builds B2bPgViewModel from the intent extras with the SDK's
 * shared ObjectFactory, then launches callPgApi on the view model's scope. Each navigation event
 * the view model posts becomes an Android step: it either starts another activity, or finishes
 * with a result intent that carries one extra, "response" or "error".
 */
package b2b.pg.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import core.ObjectFactory

import kotlinx.coroutines.launch

import navigation.FinishWithResponse
import navigation.NavigationEvent
import navigation.OpenIntent
import navigation.OpenRedirectUrl
import navigation.ShowError
import navigation.UpiCollect

import util.SdkUtils

/** Starts the pay call and hands each navigation action to Android. */
class B2bPgActivity : Activity(), ViewModelStoreOwner {
  /**
   * The activity owns this store, so the view model lives only as long as this instance, and
   * onDestroy clears it.
   */
  override val viewModelStore = ViewModelStore()
  internal lateinit var viewModel: B2bPgViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Set before anything reads ObjectFactory.storedValues, which needs this context.
    ObjectFactory.appContext = applicationContext
    viewModel = ViewModelProvider(this, B2bPgViewModelFactory(SdkUtils.getObjectFactory(), intent.extras))
      .get(B2bPgViewModel::class.java)
    viewModel.scope.launch { callPgApi(viewModel) }
    // A null event, or an action of another class, does nothing. UpiCollect carries no data, so
    // its result comes from the view model's stored response.
    viewModel.navigationState.observeForever { event ->
      when (val action = (event as NavigationEvent?)?.action) {
        is OpenIntent -> try {
          // An empty packageName becomes null so that any app may handle the URL; a non-empty one
          // limits it to that app.
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.intentUrl)).setPackage(action.packageName.ifEmpty { null }))
        } catch (e: ActivityNotFoundException) {
          // The screen finishes without setting a result, so the caller receives RESULT_CANCELED
          // with no extras.
          B2bPgViewModel.logOpenAppFailure(action.intentUrl, action.packageName, e.message.toString())
          finish()
        }
        is OpenRedirectUrl -> startActivity(
          Intent(Intent.ACTION_VIEW, Uri.parse(action.redirectUrl))
            .putExtra("contextJson", action.payPageContext.contextJson)
            .putExtra("flowId", action.payPageContext.flowId)
        )
        is FinishWithResponse -> finishWith(RESULT_OK, "response", action.response)
        is UpiCollect -> finishWith(RESULT_OK, "response", viewModel.response)
        is ShowError -> finishWith(RESULT_CANCELED, "error", action.message)
      }
    }
  }

  /**
   * The result is set before finish so that it is delivered; a null value still adds the extra, as
   * null.
   */
  private fun finishWith(resultCode: Int, key: String, value: String?) {
    setResult(resultCode, Intent().putExtra(key, value))
    finish()
  }

  override fun onDestroy() {
    viewModelStore.clear()
    super.onDestroy()
  }
}
