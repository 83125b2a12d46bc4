/*
 * Holds the "data" object of an assessment reply, filled by Gson from the JSON keys named in each
 * annotation.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * category holds nested AssessmentOptions objects, while menus holds plain integers.
 */
data class AssessmentData (
    @SerializedName("status")
    val status: Int,@SerializedName("price")
    val price: Int,@SerializedName("menus")
    val menus: ArrayList<Int>,@SerializedName("dq_status")
    val dq_status: Int,@SerializedName("category")
    val category: ArrayList<AssessmentOptions>
)
