/*
 * Holds a role's ID plus name and server fields, which default to empty strings.
 */
package com.lorvanor.sdk.pay

data class GCRole(
    var roleID: String,
    var roleName: String = "",
    var serverID: String = "",
    var serverName: String = ""
)
