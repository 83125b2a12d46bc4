package com.jalrevia.lu

import android.content.Context
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.setISL
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import luserver.LuServer
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper
import java.net.URI

/**
 * The stand-in backend, started once on the port of lu.service.url, and what tests need of it.
 */
object Backend {
    val server: LuServer = LuServer.start(URI(System.getProperty("lu.service.url")).port)
    private var nextMobile = 13900000000L + (System.nanoTime() % 1000000) * 100

    fun newMobile() = (nextMobile++).toString()

    /** The SMS code last sent to [mobile], read from the server's log. */
    fun smsCode(mobile: String) = server.log.last { it.startsWith("SMS $mobile ") }.substringAfterLast(' ')

    /** Registers a new user through the app's service and stores its session as login does. */
    fun loggedIn(context: Context, password: String = "secret1"): String {
        val mobile = newMobile()
        ServiceMgr.luService.sendSmCode(mobile).execute()
        val rel = ServiceMgr.luService.register(mobile, password, smsCode(mobile), "").execute().body()!!
        context.sid = rel.sessionId
        context.uid = rel.userId
        context.uif = ServiceMgr.luService.getUserInfo(rel.sessionId, rel.userId).execute().body()!!.userInfo
        context.setISL()
        return mobile
    }
}

/** Runs the main looper until [done] holds, while the app's background calls answer. */
fun await(done: () -> Boolean) {
    repeat(1000) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
