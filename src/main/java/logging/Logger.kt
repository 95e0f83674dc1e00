/*
 * Forwards to Log.d and attaches the throwable's stack trace when one is given.
 */
package logging

import android.util.Log

object Logger {
  fun debug(throwable: Throwable?, tag: String, message: String) {
    Log.d(tag, message, throwable)
  }
}
