/*
 * Checks that GpsTopicsManager's started flag begins false, and that accessing the manager
 * registers CachedThreadPoolProvider.instance in ExecutorProviders exactly once. Also checks that
 * the provider builds a new pool on each call.
 */
package gps.topics

import executor.ExecutorProviders

import org.junit.Assert.*
import org.junit.Test

class GpsTopicsManagerTest {
  @Test
  fun firstAccessRegistersThePoolProviderOnce() {
    assertFalse(GpsTopicsManager.started.get())
    // A second access must not register the provider again, so the list holds exactly one entry.
    GpsTopicsManager.started
    assertEquals(listOf(CachedThreadPoolProvider.instance), ExecutorProviders.providers)
  }

  @Test
  fun eachCallGivesANewCachedPool() {
    assertNotSame(CachedThreadPoolProvider.instance(), CachedThreadPoolProvider.instance())
  }
}
