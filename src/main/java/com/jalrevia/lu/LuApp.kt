/*
 * Publishes itself and its application context in companion fields at startup, starts the
 * analytics agent, and turns off WebView contents debugging. It then logs Go struct definitions
 * built by reflection from five service model classes. For each class, k2g walks the declared
 * fields and keeps only those that carry @SerializedName. It uses goType for each field's Go type
 * and the annotation value as the JSON tag.
 */
package com.jalrevia.lu

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log
import android.webkit.WebView
import com.google.gson.annotations.SerializedName
import com.jalrevia.lu.service.Card
import com.jalrevia.lu.service.FPRel
import com.jalrevia.lu.service.ICORel
import com.jalrevia.lu.service.Legality
import com.jalrevia.lu.service.Thresholds
import com.umeng.analytics.MobclickAgent

class LuApp : Application() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var app:LuApp
        lateinit var appContext:Context
    }
    fun goType(t:Class<*>):String{
        // Primitive names map to Go numeric types, and everything else uses the capitalized simple
        // name. For example, double gives float64, an IntArray gives []*Int, and String gives
        // String.
        return when(t.name){
            "double" -> "float64"
            "float" -> "float32"
            "long" -> "int64"
            "int" -> "int"
            else -> if(t.isArray) "[]*${t.componentType.simpleName.capitalize()}" else t.simpleName.capitalize()
        }
    }
    fun k2g(clazz:Class<*>):String {
        val sb = StringBuilder()
        sb.append("type ").append(clazz.simpleName).append(" struct{\n")
        // Only fields declared on the class itself are listed; inherited fields are skipped.
        for(field in clazz.declaredFields) {
            field.getAnnotation(SerializedName::class.java)?.also {
                sb.append(field.name.capitalize()).append(" ").append(goType(field.type))
                sb.append("`json:\"${it.value}\"`\n")
            }
        }
        return sb.append("}\n").toString()
    }
    override fun onCreate() {
        super.onCreate()
        app = this
        appContext = applicationContext
        MobclickAgent.startWithConfigure(MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APP_KEY", "prod"))
        WebView.setWebContentsDebuggingEnabled(false)
        val sb = StringBuilder("\n")
        arrayOf(Thresholds::class.java,FPRel::class.java,Legality::class.java,Card::class.java,ICORel::class.java).forEach { sb.append(k2g(it)) }
        // The combined definitions are written to logcat under the K2G tag.
        Log.d("K2G", sb.toString())
    }
}
