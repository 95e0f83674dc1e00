/*
 * Stand-in for the analytics backend, an outside service: send writes the event to the log.
 */
package core

import logging.Logger

class AnalyticsManager {
  class Event(val name: String) {
    val properties = mutableMapOf<String, Any?>()

    /**
     * Takes the value first, then the key; a repeated key overwrites the earlier value.
     */
    fun putProperty(value: Any?, key: String) {
      properties[key] = value
    }
  }

  fun createEvent(name: String) = Event(name)

  /**
   * Logs the name and then the property map, e.g. "X {a=1}", so log checks can match on the
   * prefix.
   */
  fun send(event: Event) = Logger.debug(null, "AnalyticsManager", "${event.name} ${event.properties}")
}
