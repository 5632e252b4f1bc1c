/*
 * Stores each placed order's number, time, product and price in pay_order, and removes an order by
 * its number; delete drops every row carrying that number.
 */
package com.galravex.lib.db.pay

import android.content.ContentValues
import com.galravex.lib.db.GmDatabaseHelper

/**
 * Orders placed but not yet settled.
 */
object PayOrderSql {

    fun insert(order: String, time: String, prodid: String?, price: String?) {
        val values = ContentValues()
        values.put("order_no", order)
        values.put("time", time)
        values.put("prodid", prodid)
        values.put("price", price)
        GmDatabaseHelper.db().insert(GmDatabaseHelper.TABLE_PAY_ORDER, null, values)
    }

    fun delete(order: String) {
        GmDatabaseHelper.db().delete(GmDatabaseHelper.TABLE_PAY_ORDER, "order_no = ?", arrayOf(order))
    }
}
