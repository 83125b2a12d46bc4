/*
 * Serializable triple of nullable, reassignable values, printed as (first, second, third).
 */
package com.jalrevia.lu.util

import java.io.Serializable

data class MutableTriple<A, B, C> (
        var first: A?,
        var second: B?,
        var third: C?
) : Serializable {
    override fun toString(): String = "($first, $second, $third)"
}
