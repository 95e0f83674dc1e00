/*
 * Holds one process-wide ObjectFactory and parses the stored environment name; a name that matches
 * no constant makes valueOf throw IllegalArgumentException.
 */
package util

import config.Environment

import core.ObjectFactory

object SdkUtils {
  private val objectFactory = ObjectFactory()

  fun getObjectFactory() = objectFactory

  /** The stored environment, PRODUCTION when none is stored. */
  fun getEnvironment(factory: ObjectFactory): Environment =
    (ObjectFactory.getStoredValue("environment") as String?)?.let(Environment::valueOf) ?: Environment.PRODUCTION
}
