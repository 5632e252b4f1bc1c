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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoConstantTest {

    @Test
    public void deviceInfoWithCpuAndBattery() {
        Context c = RuntimeEnvironment.getApplication();
        SDKContextHolder.setContext(c);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        DeviceInfoConstant.initCPUUtil();
        DeviceInfoConstant.initBatteryUtil(c);
        c.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
        shadowOf(Looper.getMainLooper()).idle();
        DeviceInfoConstant.getDeviceInfoV2(c);

        // some work, then the CPU use since the previous reading
        long end = System.currentTimeMillis() + 300;
        double x = 0;
        while (System.currentTimeMillis() < end) x += Math.sqrt(x + 1);
        SystemClock.sleep(300);
        Map<String, Object> v2 = DeviceInfoConstant.getDeviceInfoV2(c);
        float cpu = (Float) v2.get("cpu");
        assertTrue("cpu " + cpu, cpu > 0 && cpu < Float.POSITIVE_INFINITY);
        assertEquals(50, v2.get("battery"));

        Map<String, Object> v1 = DeviceInfoConstant.getDeviceInfo();
        assertEquals(Build.MODEL, v1.get("model"));
        assertEquals(v1.get("device_id"), v2.get("device_id"));
        assertFalse(v1.containsKey("cpu"));
        DeviceInfoConstant.unRegisterBatteryUtil();
    }
}
