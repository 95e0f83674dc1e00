/*
 * A process-wide list of executor factories, kept in registration order with no duplicate check.
 */
package executor

import java.util.concurrent.ExecutorService

object ExecutorProviders {
  val providers = mutableListOf<() -> ExecutorService>()

  fun register(provider: () -> ExecutorService) {
    providers += provider
  }
}
