/*
 * Serializable pair of nullable, reassignable values, printed as (first, second).
 */
package com.jalrevia.lu.util

import java.io.Serializable

data class MutablePair<A, B> (var first: A?, var second: B?): Serializable {
    override fun toString(): String = "($first, $second)"
}
