/*
 * Shared JSON setup that tolerates unknown keys, omits null fields and always writes default
 * values.
 */
package ru.garveto.next.data

import kotlinx.serialization.json.Json

val appJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    isLenient = true
}
