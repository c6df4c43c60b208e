/*
 * Wraps one required link string, so kotlinx decoding fails when that key is absent.
 */
package ru.garveto.next.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteCreated(val link: String)
