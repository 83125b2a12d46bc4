/*
 * Gson maps keys 1e-3, 1e-4 and 1e-5 to three float properties.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class Thresholds(
    @SerializedName("1e-3") val e13: Float,
    @SerializedName("1e-4") val e14: Float,
    @SerializedName("1e-5") val e15: Float
)
