/*
 * Maps the face-compare JSON reply, including the confidence and its thresholds, onto Kotlin
 * properties by their serialized names.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class FPRel(
        @SerializedName("time_used")
        val timeUsed:Int,

        @SerializedName("error_message")
        val errorMessage:String,

        @SerializedName("request_id")
        val requestId:String,

        @SerializedName("confidence")
        val confidence:Float,

        @SerializedName("thresholds")
        val thresholds: Thresholds
)
