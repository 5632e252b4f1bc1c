package com.galravex.pay.bean

import java.io.Serializable

/**
 * What the game pays for; sent with the order.
 */
class PayBean : Serializable {
    var game_id: String? = null
    var main_server_id: String? = null
    var server_id: String? = null
    var server_name: String? = null
    var role_id: String? = null
    var role_name: String? = null
    var role_level: String? = null
    var job_id: String? = null
    var job_name: String? = null
    var userId: String? = null

    // The game's own order number
    var trade_no: String? = null

    // Price shown and charged, e.g. "6.00"
    var price: String? = null
    var prodid: String? = null
    var props_name: String? = null

    // Passed back to the game server on payment
    var payplatform2cp: String? = null
}
