/*
 * Gson reads the menu array into menus; status and error go to BaseRel.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class MenuRel(
    var s_status: Int,
    var s_errorMsg: String,
    @SerializedName("menu") val menus: List<Menu>
) : BaseRel(s_status, s_errorMsg)
