/*
 * Runs a block on a Closeable, always closing it afterwards and swallowing close errors.
 */
package com.jalrevia.lu

import java.io.Closeable

inline fun <T> T.autoClose(f:(T)->Unit) where T : Closeable, T : AutoCloseable {
    try {
        f(this)
    } finally {
        try {
            close()
        }catch (ignore: Throwable){
            // failures while closing are ignored
        }
    }
}
