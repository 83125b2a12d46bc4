/*
 * Describes one category entry of an assessment reply, read by Gson from JSON.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable, so it can be serialized whole; menus keeps JSON key-value pairs as strings.
 */
data class AssessmentOptions (
    @SerializedName("name")
     val name:String,
    @SerializedName("id")
     val id:Int,
    @SerializedName("is_check")
     val  is_check:Int,
    @SerializedName("menus")
     val menus:Map<String,String>): Serializable
