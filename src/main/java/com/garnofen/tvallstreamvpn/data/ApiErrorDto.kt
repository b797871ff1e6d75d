/*
 * Serializable error body; absent code or message fields decode to the defaults shown.
 */
package com.garnofen.tvallstreamvpn.data

import kotlinx.serialization.Serializable

@Serializable data class ApiErrorDto(val code: String = "", val message: String = "Request failed")
