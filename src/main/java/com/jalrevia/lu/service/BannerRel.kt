/*
 * Banner reply: BaseRel status and error fields plus BannerData under "data".
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class BannerRel(var s_status: Int,var s_errorMsg: String,@SerializedName("data") val data: BannerData):BaseRel(s_status,s_errorMsg)
