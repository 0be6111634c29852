/*
 * Adds String shorthands that pass straight through to AESCrypt, so AESCrypt.init must have run
 * before either one is used.
 */
package com.lorvanor.sdk

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

fun String.aesEncrypt(): String {
    return AESCrypt.encrypt(this)
}

@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
/**
 * Expects Base64 text as produced by aesEncrypt under the same key.
 */
fun String.aesDecrypt(): String {
    return AESCrypt.decrypt(this)
}
