/*
 * Robolectric tests of device info reporting. The first test registers the CPU and battery helpers
 * and sends a battery broadcast. It then checks that getDeviceInfoV2 reports CPU use since its
 * previous call and a battery percentage, and that getDeviceInfo gives the same device id without
 * cpu. The second test checks CPUUtil directly: usage is counted from construction, it still
 * parses under a decimal-comma locale, and repeated calls do not pile up open files.
 */
package com.galravex.lib.constant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.util.deviceutils.CPUUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoConstantTest {

    @Test
    public void deviceInfoWithCpuAndBattery() {
        Context c = RuntimeEnvironment.getApplication();
        SDKContextHolder.setContext(c);
        // Makes Process.myPid() return the real JVM pid, so per-process readings refer to this
        // process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        DeviceInfoConstant.initCPUUtil();
        DeviceInfoConstant.initBatteryUtil(c);
        // Level 30 on a scale of 60 should be reported as 30 * 100 / 60 = 50 percent, as asserted
        // below.
        c.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
        // Broadcast delivery runs on the main looper, so the looper is drained before reading.
        shadowOf(Looper.getMainLooper()).idle();
        // This first call is the baseline reading; its result is ignored.
        DeviceInfoConstant.getDeviceInfoV2(c);

        // some work, then the CPU use since the previous reading
        long end = System.currentTimeMillis() + 300;
        double x = 0;
        while (System.currentTimeMillis() < end) x += Math.sqrt(x + 1);
        SystemClock.sleep(300);
        Map<String, Object> v2 = DeviceInfoConstant.getDeviceInfoV2(c);
        float cpu = (Float) v2.get("cpu");
        // Only a positive, finite value is required, since the exact share depends on machine
        // load.
        assertTrue("cpu " + cpu, cpu > 0 && cpu < Float.POSITIVE_INFINITY);
        assertEquals(50, v2.get("battery"));

        Map<String, Object> v1 = DeviceInfoConstant.getDeviceInfo();
        assertEquals(Build.MODEL, v1.get("model"));
        // Both versions of the info must agree on device_id.
        assertEquals(v1.get("device_id"), v2.get("device_id"));
        // Only the V2 map carries cpu.
        assertFalse(v1.containsKey("cpu"));
        // Unregistered so the battery receiver does not outlive the test.
        DeviceInfoConstant.unRegisterBatteryUtil();
    }

    @Test
    public void cpuUsageFromConstructionInAnyLocaleClosesItsFile() {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Locale locale = Locale.getDefault();
        // The original locale is restored in finally, so later tests keep the default.
        Locale.setDefault(Locale.GERMANY);
        try {
            CPUUtil util = new CPUUtil();
            SystemClock.sleep(1000);
            // measured from construction, not from the process's start
            float idle = util.getCPUUsage();
            // The bound is 50 rather than 0, leaving room for other activity during the idle
            // second.
            assertTrue("idle " + idle, idle < 50);
            long end = System.currentTimeMillis() + 300;
            double x = 0;
            while (System.currentTimeMillis() < end) x += Math.sqrt(x + 1);
            SystemClock.sleep(300);
            // "%.2f" gives a decimal comma here, which must still read
            assertTrue(util.getCPUUsage() > 0);
            // Open descriptors before the loop; 100 more readings may add fewer than 50, so a
            // reading that left its file open each time would fail.
            int files = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 100; i++) util.getCPUUsage();
            assertTrue(new File("/proc/self/fd").list().length - files < 50);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
