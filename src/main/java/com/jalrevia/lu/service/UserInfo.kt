/*
 * Holds one user's profile as Gson reads it from JSON or writes it back. Each property is bound to
 * the JSON key named in its SerializedName annotation. That is how userId, vName and vcode line up
 * with the keys user_id, v_name and v_code, and renaming a Kotlin property leaves the JSON format
 * unchanged.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

/**
 * Properties declared with var (mobile, and rz1 through lxrdh) can be reassigned after decoding,
 * while the val ones keep their decoded values. Being a data class, it gets equals, hashCode,
 * toString and copy generated over every constructor property.
 */
data class UserInfo(
    @SerializedName("name")
    val name: String,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("idcode")
    val idcode: String,
    @SerializedName("address")
    val address: String,
    @SerializedName("homeaddress")
    val homeaddress: String,
    @SerializedName("mail")
    val mail: String,
    @SerializedName("logo")
    val logo: String,
    @SerializedName("us_level")
    val us_level: Int,
    @SerializedName("edu_vs")
    val edu_vs: Int,
    @SerializedName("edu")
    val edu: String,
    @SerializedName("shiming")
    val shiming: Int,
    @SerializedName("mobile")
    var mobile: String,
    @SerializedName("v_name")
    val vName: String,
    @SerializedName("v_code")
    val vcode: String,
    @SerializedName("rz1")
    var rz1: String,
    @SerializedName("rz2")
    var rz2: String,
    @SerializedName("rz3")
    var rz3: String,
    @SerializedName("rz4")
    var rz4: String,
    @SerializedName("lxr")
    var lxr: String,
    @SerializedName("lxr_tel")
    var lxr_tel: String,
    @SerializedName("zmf")
    var zmf: String,
    @SerializedName("dwmc")
    var dwmc: String,
    @SerializedName("dwdh")
    var dwdh: String,
    @SerializedName("rzbm")
    var rzbm: String,
    @SerializedName("sed")
    var sed: String,
    @SerializedName("gznx")
    var gznx: String,
    @SerializedName("sjxh")
    var sjxh: String,
    @SerializedName("lxrdh")
    var lxrdh: String
)
