/*
 * Exception that wraps a GCError, with message defaulting to the enum name and code to 0.
 */
package com.lorvanor.sdk

class Errors(val error: GCError, override var message: String = error.name, val code: Long = 0) : Exception() {
    override fun toString(): String {
        return "Errors(error=$error, message='$message', code=$code)"
    }
}
