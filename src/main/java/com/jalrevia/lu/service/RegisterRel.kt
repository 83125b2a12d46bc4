/*
 * Gson maps user_id and session_id onto camel-case properties; status and error message pass to
 * BaseRel.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class RegisterRel(
    var s_status: Int,
    var s_errorMsg: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("session_id") val sessionId: String
) : BaseRel(s_status, s_errorMsg)
