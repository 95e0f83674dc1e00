/*
 * Each host's base URL is read from a system property on every access and is empty when the
 * property is unset.
 */
package network

/** Each base URL is a setting, the system property "apihost.<name>". */
enum class ApiHost {
  API_PRODUCTION, API_STAGE, SIMULATOR_UAT, SIMULATOR_STAGE;

  val baseUrl: String get() = System.getProperty("apihost.$name", "")
}

/** The connection manager that api.post sends through. */
class APIManager
