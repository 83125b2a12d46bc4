/*
 * Maps the legality object nested in each Card; SerializedName binds JSON keys that contain spaces
 * to camelCase Float properties.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class Legality(
        @SerializedName("Edited")
        val edited:Float,

        @SerializedName("Photocopy")
        val photocopy:Float,

        @SerializedName("ID Photo")
        val idPhoto:Float,

        @SerializedName("Screen")
        val screen:Float,

        @SerializedName("Temporary ID Photo")
        val tempIdPhoto:Float
)
