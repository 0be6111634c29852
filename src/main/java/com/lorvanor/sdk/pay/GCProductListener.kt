/*
 * Product query callbacks: success gives a mutable list of GCProduct, failure an Errors value.
 */
package com.lorvanor.sdk.pay

import com.lorvanor.sdk.Errors

interface GCProductListener {
    fun success(products: MutableList<GCProduct>)
    fun failed(err: Errors)
}
