/*
 * Gson target for the subscriptions reply, mapping capitalized JSON keys to string fields.
 */
package com.brivaro.plugins.subscription

import com.google.gson.annotations.SerializedName

class SubscriptionMapping {

    @SerializedName("API")
    String api
    @SerializedName("Receipts")
    String receipts
    @SerializedName("CC")
    String cc

}
