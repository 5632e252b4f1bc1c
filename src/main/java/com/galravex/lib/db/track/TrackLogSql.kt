package com.galravex.lib.db.track

import android.content.ContentValues
import com.galravex.lib.db.GmDatabaseHelper

/**
 * Tracker logs cached until the tracker has its token.
 */
object TrackLogSql {

    fun insert(paramJson: String?) {
        val values = ContentValues()
        values.put("param_json", paramJson)
        GmDatabaseHelper.db().insert(GmDatabaseHelper.TABLE_TRACK_LOG, null, values)
    }

    /** All rows, oldest first. */
    fun query(): List<TrackLogEntity> {
        val list = ArrayList<TrackLogEntity>()
        GmDatabaseHelper.db().query(GmDatabaseHelper.TABLE_TRACK_LOG, arrayOf("param_json"), null, null, null, null, "id")
            .use { while (it.moveToNext()) list.add(TrackLogEntity(it.getString(0))) }
        return list
    }

    /** Deletes all rows. */
    fun delete() {
        GmDatabaseHelper.db().delete(GmDatabaseHelper.TABLE_TRACK_LOG, null, null)
    }

    /** Deletes the [count] oldest rows: those a query handed out, not rows cached since. */
    fun delete(count: Int) {
        GmDatabaseHelper.db().delete(GmDatabaseHelper.TABLE_TRACK_LOG,
            "id IN (SELECT id FROM ${GmDatabaseHelper.TABLE_TRACK_LOG} ORDER BY id LIMIT ?)", arrayOf(count.toString()))
    }
}
