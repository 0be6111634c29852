/*
 * Guest sign-in fires the login event, then hands the GCAuth.guidJson result to GCAuth.login as
 * "guest", failing with GUIDIsNull when it is null.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError

object GCAuthGuest {
    fun login(listener: GCLoginListener) {
        GCCore.event?.callLogin()

        val guid = GCAuth.guidJson()
        if (guid == null) {
            listener.failed(Errors(GCError.GUIDIsNull))
            return
        }
        GCAuth.login("guest", guid, listener)
    }
}
