/*
 * Maps the ID-card OCR JSON reply; each recognised card lands in the cards array as a Card.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class ICORel (
        @SerializedName("time_used")
        val timeUsed:Int,

        @SerializedName("error_message")
        val errorMessage:String,

        @SerializedName("request_id")
        val requestId:String,

        @SerializedName("cards")
        val cards: Array<Card>
)
