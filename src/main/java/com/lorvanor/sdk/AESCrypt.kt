/*
 * Encrypts and decrypts strings with AES-CBC and carries the ciphertext as Base64. init must run
 * first. It builds the shared key and IV specs that every later call reads, and each call then
 * makes its own Cipher from them. Output from encrypt decrypts only under the same key.
 */
package com.lorvanor.sdk

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESCrypt {
    private const val transformation = "AES/CBC/PKCS7Padding"
    private var key = ""
    private var keySpec: SecretKeySpec? = null
    private var ivParameterSpec: IvParameterSpec? = null

    // The key's first 32 bytes form the AES key, its first 16 bytes the IV
    @JvmStatic
    fun init(key: String){
        this.key = key
        // The key must encode to at least 32 bytes or SecretKeySpec throws
        // IllegalArgumentException, and taking exactly 32 gives AES-256.
        keySpec = SecretKeySpec(this.key.toByteArray(), 0, 32, "AES")
        ivParameterSpec = IvParameterSpec(this.key.toByteArray(), 0, 16)
    }

    fun encrypt(input: String): String{
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec)
        // DEFAULT Base64 adds a trailing newline. For example, a 5-byte input pads to one 16-byte
        // block, which becomes 24 characters plus that newline.
        return android.util.Base64.encodeToString(cipher.doFinal(input.toByteArray()), android.util.Base64.DEFAULT)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(input: String): String {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec)
        // The plaintext bytes are read back as UTF-8, which matches toByteArray in encrypt.
        return String(cipher.doFinal(android.util.Base64.decode(input, android.util.Base64.DEFAULT)))
    }
}
