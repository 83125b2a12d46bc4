/*
 * Holds a server reply: the status and error message are passed to BaseRel, and user_info is
 * parsed into userInfo.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class UserInfoRel(
        var s_status: Int,
        var s_errorMsg: String,

        @SerializedName("user_info")
        val userInfo: UserInfo
) : BaseRel(s_status, s_errorMsg)
