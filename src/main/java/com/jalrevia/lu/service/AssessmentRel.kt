/*
 * Wraps an assessment reply: base status and error fields plus its data.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName

/**
 * s_status and s_errorMsg are passed straight to BaseRel's constructor.
 */
data class AssessmentRel(
    var s_status: Int,
    var s_errorMsg: String,
    @SerializedName("data")
    val data:AssessmentData
    ):BaseRel(s_status,s_errorMsg)
