/*
 * Order request data: amount, currency, product lines, store type, role and server fields, and a
 * sandbox flag that defaults to false.
 */
package com.lorvanor.sdk.pay

data class CreateOrder(
    val payAmount: Double,
    val payCurrency: String,
    val products: List<CreateOrderProduct>,
    val storeType: String,
    var roleID: String,
    var roleName: String,
    var serverID: String,
    var serverName: String,
    var extraData: String,
    val sandbox: Boolean = false,
)
