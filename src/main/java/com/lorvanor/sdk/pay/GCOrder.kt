/*
 * Order details keyed by product ID; every other field defaults to an empty string.
 */
package com.lorvanor.sdk.pay

data class GCOrder(
    var productID: String,
    var extraData: String = "",
    var roleID: String = "",
    var roleName: String = "",
    var serverID: String = "",
    var serverName: String = ""
)
