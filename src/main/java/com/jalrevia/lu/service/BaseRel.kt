/*
 * Base for the reply classes; Gson maps its fields from the "status" and "error_msg" keys.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

open class BaseRel(@SerializedName("status")var status:Int,@SerializedName("error_msg")var errorMsg:String){

}
