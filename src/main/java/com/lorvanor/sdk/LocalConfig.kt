package com.lorvanor.sdk

/**
 * Every field defaults to an empty string, so unset entries are never null.
 */
internal data class LocalConfig(
    val id: String  = "",
    val key: String = "",
    val googleClientID: String  = "",       /* Google Login Client ID */
    val lineId: String = "",                /* line ChannelID */
    val appsflyerDevKey: String  = ""
)
