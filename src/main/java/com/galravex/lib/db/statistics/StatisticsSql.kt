package com.galravex.lib.db.statistics

import android.content.ContentValues
import com.galravex.lib.db.GmDatabaseHelper

/**
 * Statistics events that failed to send, replayed at the next start.
 */
object StatisticsSql {

    fun insert(info: String?) {
        val values = ContentValues()
        values.put("info", info)
        GmDatabaseHelper.db().insert(GmDatabaseHelper.TABLE_STATISTICS, null, values)
    }

    /** All rows, oldest first. */
    fun query(): List<StatisticsBean> {
        val list = ArrayList<StatisticsBean>()
        GmDatabaseHelper.db().query(GmDatabaseHelper.TABLE_STATISTICS, arrayOf("info"), null, null, null, null, "id")
            .use { while (it.moveToNext()) list.add(StatisticsBean(it.getString(0))) }
        return list
    }

    /** Deletes all rows. */
    fun delete() {
        GmDatabaseHelper.db().delete(GmDatabaseHelper.TABLE_STATISTICS, null, null)
    }

    /** Deletes the [count] oldest rows: those a query handed out, not rows cached since. */
    fun delete(count: Int) {
        GmDatabaseHelper.db().delete(GmDatabaseHelper.TABLE_STATISTICS,
            "id IN (SELECT id FROM ${GmDatabaseHelper.TABLE_STATISTICS} ORDER BY id LIMIT ?)", arrayOf(count.toString()))
    }
}
