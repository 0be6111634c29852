/*
 * Holds an action name and a uuid as a mutable data class.
 */
package com.lorvanor.sdk.auth

internal data class DAUParam(var action: String, var uuid: String)
