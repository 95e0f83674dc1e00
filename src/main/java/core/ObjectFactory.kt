/*
 * Builds instances by reflection and exposes the SDK's private SharedPreferences. appContext must
 * be assigned before any stored value is read.
 */
package core

import android.content.Context
import android.content.SharedPreferences

/**
 * get needs a no-argument constructor; without one, getDeclaredConstructor throws
 * NoSuchMethodException.
 */
class ObjectFactory {
  /** A new instance of the type on each call. */
  fun <T> get(type: Class<T>): T = type.getDeclaredConstructor().newInstance()

  companion object {
    /** Set by the start. */
    lateinit var appContext: Context

    /** The SDK's stored values: "environment", "flowId", "mappingId". */
    val storedValues: SharedPreferences
      get() = appContext.getSharedPreferences("b2b_pg_sdk", Context.MODE_PRIVATE)

    // Reads through the all map, so the value keeps its stored type, and an absent key gives null.
    fun getStoredValue(key: String): Any? = storedValues.all[key]
  }
}
