/*
 * On first access, registers the shared cached-thread-pool provider with `ExecutorProviders`, and
 * it exposes an atomic `started` flag.
 */
package gps.topics

import java.util.concurrent.atomic.AtomicBoolean

import executor.ExecutorProviders

object GpsTopicsManager {
  private val TAG = GpsTopicsManager::class.java.toString()

  init {
    ExecutorProviders.register(CachedThreadPoolProvider.instance)
  }

  val started = AtomicBoolean(false)
}
