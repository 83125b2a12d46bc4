/*
 * Pairs a repeating-key XOR with Base64. encrypt XORs the message's bytes with the key's bytes,
 * reused in a cycle, and Base64-encodes the result, and decrypt undoes those steps in reverse
 * order.
 */
package com.jalrevia.lu.util

import android.util.Base64
import kotlin.experimental.xor

object Xor{
    internal fun decrypt(msg:String, key:String):String{
        if (msg.isEmpty()) {
            return msg
        }
        var ret:String = msg
        try {
            val bytes = key.toByteArray()
            val bs = Base64.decode(msg, Base64.DEFAULT)
            // Key bytes repeat by index modulo key length; a 3-byte key XORs message bytes 0, 1,
            // 2, 3 with key bytes 0, 1, 2, 0.
            for (i in bs.indices) bs[i] = (bs[i] xor bytes[i % bytes.size])
            ret = String(bs)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return ret
    }

    internal fun encrypt(msg:String, key:String):String{
        if (msg.isEmpty()) {
            return msg
        }
        var ret = msg
        try {
            val bytes = key.toByteArray()
            val bs = msg.toByteArray()
            for (i in bs.indices) bs[i] = (bs[i] xor bytes[i % bytes.size])
            // Base64.DEFAULT wraps long output in line breaks and ends it with a newline.
            ret = Base64.encodeToString(bs, 0, bs.size, Base64.DEFAULT)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return ret
    }
}
