/*
 * Keeps one random UUID per install in the SDK's stored values and creates it on the first fetch.
 */
package mapping

import java.util.UUID

import core.ObjectFactory

object MappingIdProvider {
  /** The stored mapping id, made and stored when there is none. */
  fun fetchMappingId(factory: ObjectFactory): String =
    ObjectFactory.getStoredValue("mappingId") as String? ?: UUID.randomUUID().toString().also {
      ObjectFactory.storedValues.edit().putString("mappingId", it).apply()
    }
}
