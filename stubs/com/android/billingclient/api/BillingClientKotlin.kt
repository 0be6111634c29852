// Stand-in for Google Play Billing (billing service), written from the callers, for this project's runs and tests.
package com.android.billingclient.api

/** ktx extension; the stand-in consumes at once, without suspending. */
suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult = consumeNow(params)
