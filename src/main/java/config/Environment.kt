/*
 * Target environments; SdkUtils parses the stored name with valueOf and falls back to PRODUCTION.
 */
package config

enum class Environment { PRODUCTION, STAGE, SIMULATOR_UAT, SIMULATOR_STAGE }
