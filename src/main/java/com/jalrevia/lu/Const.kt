/*
 * Holds string constants shared across the package: three ACTION_ names built on one common
 * prefix, and plain keys whose values repeat their own names.
 */
package com.jalrevia.lu

const val MOBILE = "MOBILE"
const val ACTION_HUMAN_VERIFY = "info.breezes.os.lu.yi41huigou.action_human_verify"
//风控提交结果
const val ACTION_RISK_RESULT = "info.breezes.os.lu.yi41huigou.action_risk_result"

const val REQ_ID = "REQ_ID"
const val ACTION_PICK_CONTACT = "info.breezes.os.lu.yi41huigou.action_pick_contact"
const val NAME = "NAME"
const val PHONE = "PHONE"
const val FACE = "FACE"
const val OR = "OR"
const val TARGET = "TARGET"
const val TIPS = "TIPS"
const val CALL_API = "CALL_API"
const val MSG = "MSG"
const val CODE = "CODE"
const val JUMP = "JUMP"
