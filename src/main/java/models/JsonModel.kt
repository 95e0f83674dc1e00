/*
 * Wraps an org.json JSONObject as the base for payload models. fromJson builds the requested
 * subtype and then swaps in the parsed object. SDKContext crosses Parcel boundaries as its JSON
 * string.
 */
package models

import android.os.Parcel
import android.os.Parcelable

import core.ObjectFactory

import org.json.JSONException
import org.json.JSONObject

open class JsonModel {
  var jsonObject = JSONObject()

  /**
   * Takes the value first, then the key; with org.json, putting a null value removes the key.
   */
  fun put(value: Any?, key: String) {
    jsonObject.put(key, value)
  }

  /** Null when the key is absent or JSON null. */
  fun get(key: String): Any? = jsonObject.opt(key).takeUnless { it == JSONObject.NULL }

  fun toJsonString(): String = jsonObject.toString()

  companion object {
    /** The factory's instance holding the parsed object; null when json is null or no JSON object. */
    fun <T : JsonModel> fromJson(json: String?, factory: ObjectFactory, type: Class<T>): T? =
      json?.let {
        try {
          // Assigning jsonObject replaces the one the constructor made. Input such as "[1]" or "x"
          // throws JSONException, which gives null.
          factory.get(type).apply { jsonObject = JSONObject(it) }
        } catch (e: JSONException) {
          null
        }
      }
  }
}

class SDKContext : JsonModel(), Parcelable {
  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(toJsonString())

  companion object CREATOR : Parcelable.Creator<SDKContext> {
    // Reads back the single string that writeToParcel wrote.
    override fun createFromParcel(source: Parcel) = SDKContext().apply { jsonObject = JSONObject(source.readString()) }

    override fun newArray(size: Int) = arrayOfNulls<SDKContext>(size)
  }
}
