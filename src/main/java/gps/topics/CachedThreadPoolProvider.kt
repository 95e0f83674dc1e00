/*
 * Supplies executors as a function: each `invoke` creates a new cached thread pool, while
 * `instance` is one shared provider.
 */
package gps.topics

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CachedThreadPoolProvider : () -> ExecutorService {
  override fun invoke(): ExecutorService = Executors.newCachedThreadPool()

  companion object {
    val instance = CachedThreadPoolProvider()
  }
}
