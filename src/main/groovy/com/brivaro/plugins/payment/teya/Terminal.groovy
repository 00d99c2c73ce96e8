/*
 * Describes a Teya terminal, with Gson mapping the snake_case JSON keys to these fields.
 */
package com.brivaro.plugins.payment.teya

import com.google.gson.annotations.SerializedName

class Terminal {
    @SerializedName("terminal_id")
    String id
    @SerializedName("terminal_name")
    String name
    @SerializedName("serial_number")
    String serialNumber
}
