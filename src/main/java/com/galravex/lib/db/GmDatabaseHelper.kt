/*
 * Owns the SDK's single SQLite file, gm_sdk.db, with three tables whose autoincrement ids give
 * insertion order, so readers can fetch oldest first. The companion keeps one helper; db() builds
 * it from SDKContextHolder's context, so GMSDKUtil.init must have set that context first. Both
 * db() and close() lock on the companion, so a close can't overlap a new open.
 */
package com.galravex.lib.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galravex.lib.SDKContextHolder

/**
 * The SDK's one database: pay orders, cached statistics events and cached tracker logs.
 */
class GmDatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "gm_sdk.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_PAY_ORDER (id INTEGER PRIMARY KEY AUTOINCREMENT, order_no TEXT, time TEXT, prodid TEXT, price TEXT)")
        db.execSQL("CREATE TABLE $TABLE_STATISTICS (id INTEGER PRIMARY KEY AUTOINCREMENT, info TEXT)")
        db.execSQL("CREATE TABLE $TABLE_TRACK_LOG (id INTEGER PRIMARY KEY AUTOINCREMENT, param_json TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val TABLE_PAY_ORDER = "pay_order"
        const val TABLE_STATISTICS = "statistics"
        const val TABLE_TRACK_LOG = "track_log"

        private var sHelper: GmDatabaseHelper? = null

        /** Opens the database on first use, and again after close(). */
        @Synchronized
        fun db(): SQLiteDatabase {
            // SQLiteOpenHelper runs onCreate only when the file is first created, and reuses the
            // opened database on later calls.
            val helper = sHelper ?: GmDatabaseHelper(SDKContextHolder.getContext()).also { sHelper = it }
            return helper.writableDatabase
        }

        @Synchronized
        fun close() {
            sHelper?.close()
            sHelper = null
        }
    }
}
