/*
 * Gson maps a login reply's session_id and user_info keys; status and error message go to BaseRel.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class LoginRel(
    var s_status: Int,
    var s_errorMsg: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("user_info") val userInfo: UserInfo
) : BaseRel(s_status, s_errorMsg)
