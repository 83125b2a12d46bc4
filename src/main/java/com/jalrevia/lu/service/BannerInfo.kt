/*
 * One banner entry: a url string and an imgurl string, each mapped by Gson.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

data class BannerInfo(@SerializedName("url")
             val url:String,@SerializedName("imgurl")
             val imgurl:String)
