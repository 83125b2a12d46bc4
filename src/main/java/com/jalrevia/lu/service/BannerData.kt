/*
 * Holds banner reply data: a status code and image entries under imglist.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class BannerData (
    @SerializedName("status")
    val status: Int,@SerializedName("imglist")
    val imglist: ArrayList<BannerInfo>
)
