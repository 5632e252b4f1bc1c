/*
 * Robolectric test that GMSDKUtil.init, given an application, app id and channel, stores the
 * context, ids and package name in the shared constants. It also checks that the OAID that
 * MdidSdkHelper reports becomes both OAIDConstants.OAID and the device ANDROID_ID, and that
 * HttpManager gets initialised.
 */
package com.galravex.lib;

import static org.junit.Assert.*;

import android.app.Application;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.HttpManager;
import com.galravex.lib.util.oaid.OAIDConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void startSetsUpTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        // Presets what MdidSdkHelper reports (code 0, supported, id oa1), so the id can be traced
        // into the constants below.
        MdidSdkHelper.code = 0;
        MdidSdkHelper.support = true;
        MdidSdkHelper.oaid = "oa1";
        // Reset first, so the last assertion shows that init itself set the flag.
        HttpManager.isInit = false;

        GMSDKUtil.init(app, "app1", "ch1");

        assertTrue(GMSDKUtil.INSTANCE.getInited());
        assertSame(app, SDKContextHolder.getContext());
        assertEquals("app1", SDKConstant.INSTANCE.getSDK_APP_ID());
        assertEquals("ch1", SDKConstant.INSTANCE.getSDK_CHANNEL());
        assertEquals("app1", HttpConstant.SDK_APPID);
        assertEquals(app.getPackageName(), HttpConstant.SDK_PACK_NAME);
        assertEquals("oa1", OAIDConstants.OAID);
        assertEquals("oa1", DeviceInfoConstant.INSTANCE.getANDROID_ID());
        assertTrue(HttpManager.isInit);
    }
}
