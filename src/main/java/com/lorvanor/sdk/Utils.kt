/*
 * Builds a random string from ASCII letters and digits; a length of zero or less gives an empty
 * string.
 */
package com.lorvanor.sdk

fun randomString(length : Int) : String {
    val charPool : List<Char> = ('A'..'Z') + ('a'..'z') + ('0'..'9')
    return (1..length)
        .map { charPool.random() }
        .joinToString("")
}
