/*
 * JsonModel subtypes for the pay request and response, built by fromJson through their no-argument
 * constructors.
 */
package payloads

import models.JsonModel

class B2bPgPayRequest : JsonModel()

class B2bPgPayResponse : JsonModel()
