/*
 * General helpers. Some close streams while ignoring errors, and others read a content Uri fully
 * into memory as bytes or Base64. Some convert to and from JSON with Gson, and one dismisses a
 * dialog on the main thread. safeExecute never throws: a failed call yields an error Response with
 * code 600, which looks to callers like any unsuccessful HTTP reply. The private success and
 * errMsg checks read the BaseRel status, where 1 means success, and its message, with a fixed
 * fallback text.
 */
package com.jalrevia.lu.util

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.jalrevia.lu.service.BaseRel
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

const val tag_step = "tag_step"

fun AutoCloseable?.safeClose() {
    try {
        this?.close()
    } catch (e: Exception) {

    }
}

fun Closeable?.safeClose() {
    try {
        this?.close()
    } catch (e: Exception) {

    }
}

@Throws(IOException::class)
fun Uri.toFileBase64(context: Context): String {
    val iStream = context.contentResolver.openInputStream(this)
    try {
        val stream = ByteArrayOutputStream()
        iStream.copyTo(stream)
        println(Formatter.formatFileSize(context, stream.size().toLong()))
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    } finally {
        iStream.safeClose()
    }
}

@Throws(IOException::class)
fun Uri.readAll(context: Context): ByteArray {
    val iStream = context.contentResolver.openInputStream(this)
    try {
        val stream = ByteArrayOutputStream()
        iStream.copyTo(stream)
        println(Formatter.formatFileSize(context, stream.size().toLong()))
        return stream.toByteArray()
    } finally {
        iStream.safeClose()
    }
}

fun Any?.toJson(): String {
    // Null becomes the JSON literal null, which toObject parses back to null.
    return if (this == null) "null" else Gson().toJson(this)
}

fun <T> String?.toObject(cl: Class<T>): T? {
    return if (this == null) null else Gson().fromJson(this, cl);
}

fun Dialog?.safeDismiss() {
    // Because the dismiss is posted to the main looper, this can be called from any thread, but
    // the dialog closes later and not before the call returns.
    Handler(Looper.getMainLooper()).post {
        this?.dismiss()
    }
}

// On failure returns a synthetic error response with code 600
fun <T> Call<T>.safeExecute(): Response<T> {
    return try {
        execute()
    } catch (e: Exception) {
        Log.d("safeExecute", e.message)
        Response.error(ResponseBody.create(MediaType.parse("application/json"), "{}"),
                okhttp3.Response.Builder().code(600).message("请求网络失败").protocol(Protocol.HTTP_1_1).request(request()).build())
    }
}

private fun <T : BaseRel> Response<T>?.success(): Boolean {
    // An HTTP failure, a null body and a body whose status isn't 1 all count as failure.
    return this != null && isSuccessful && body()?.status == 1
}

private fun <T : BaseRel> Response<T>?.errMsg(): String {
    return this?.body()?.errorMsg ?: "请求失败,请稍候重试"
}
