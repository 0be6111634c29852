/*
 * Two platform values whose toString gives the lowercase names android and mycard.
 */
package com.lorvanor.sdk

enum class OS {
    ANDROID,
    MYCARD;

    override fun toString(): String {
        return when (this) {
            ANDROID -> "android"
            MYCARD -> "mycard"
        }
    }
}
