/*
 * Gson fills text, url and icon from same-named keys, and iconId from key iconId.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class Menu(
    @SerializedName("text") val text: String,
    @SerializedName("url") val url: String,
    @SerializedName("icon") val icon: String = "",
    val iconId: Int = 0
)
