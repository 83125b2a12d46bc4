/*
 * Holds one entry from the ID-card OCR reply's cards array, mapping snake_case JSON keys to Kotlin
 * names.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields reflectively, so a key missing from the JSON leaves its non-null property
 * null.
 */
data class Card (

        @SerializedName("gender")
        val gender: String,

        @SerializedName("name")
        val name: String,

        @SerializedName("id_card_number")
        val idCardNum: String,

        @SerializedName("birthday")
        val birthday: String,

        @SerializedName("race")
        val race: String,

        @SerializedName("address")
        val address: String,

        @SerializedName("type")
        val type: Int,

        @SerializedName("side")
        val side:String,

        @SerializedName("issued_by")
        val issued:String,

        @SerializedName("valid_date")
        val validDate:String,

        @SerializedName("legality")
        val legality:Legality


)
