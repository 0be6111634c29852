/*
 * Receives one Gwallet.queryProducts result: product details on success, otherwise an error.
 */
package com.lorvanor.sdk.pay.google

import com.android.billingclient.api.ProductDetails
import com.lorvanor.sdk.Errors

interface GwalletProductListener {
    fun success(productDetails: List<ProductDetails>)
    fun failed(err: Errors)
}
