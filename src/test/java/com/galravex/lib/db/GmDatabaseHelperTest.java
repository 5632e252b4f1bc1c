/*
 * Robolectric test of the shared SDK database. It inserts into the pay order, statistics and track
 * log tables through their Sql singletons, then closes the helper. After reopening it checks that
 * the rows persisted, that deleting by order number removed only one order, and that each other
 * table's delete empties it.
 */
package com.galravex.lib.db;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.db.pay.PayOrderSql;
import com.galravex.lib.db.statistics.StatisticsBean;
import com.galravex.lib.db.statistics.StatisticsSql;
import com.galravex.lib.db.track.TrackLogEntity;
import com.galravex.lib.db.track.TrackLogSql;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GmDatabaseHelperTest {

    @Test
    public void threeTablesInsertQueryDelete() {
        SDKContextHolder.setContext(RuntimeEnvironment.getApplication());
        // Starts from a closed helper, so the first insert opens the database with this test's
        // context.
        GmDatabaseHelper.Companion.close();
        PayOrderSql.INSTANCE.insert("o1", "t", "p1", "6");
        // An order number with a quote checks that the value is stored literally rather than
        // breaking the SQL.
        PayOrderSql.INSTANCE.insert("o'2", "t", "p2", "8");
        // Deletes only o1, leaving one row of the two.
        PayOrderSql.INSTANCE.delete("o1");
        StatisticsSql.INSTANCE.insert("a");
        StatisticsSql.INSTANCE.insert("{\"b\":1}");
        TrackLogSql.INSTANCE.insert("{}");
        // closed, then opened again on the next use
        GmDatabaseHelper.Companion.close();

        Cursor cur = GmDatabaseHelper.Companion.db().rawQuery("SELECT order_no, price FROM pay_order", null);
        assertTrue(cur.moveToNext());
        assertEquals("o'2 8", cur.getString(0) + " " + cur.getString(1));
        assertFalse(cur.moveToNext());
        // Rows come back in insertion order and are compared through StatisticsBean equality.
        assertEquals(List.of(new StatisticsBean("a"), new StatisticsBean("{\"b\":1}")), StatisticsSql.INSTANCE.query());
        StatisticsSql.INSTANCE.delete();
        assertTrue(StatisticsSql.INSTANCE.query().isEmpty());
        assertEquals(List.of(new TrackLogEntity("{}")), TrackLogSql.INSTANCE.query());
        TrackLogSql.INSTANCE.delete();
        assertTrue(TrackLogSql.INSTANCE.query().isEmpty());
    }
}
