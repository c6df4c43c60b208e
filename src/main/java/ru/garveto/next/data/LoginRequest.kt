/*
 * Serializable login and password pair; both fields are required, non-null strings.
 */
package ru.garveto.next.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val login: String, val password: String)
