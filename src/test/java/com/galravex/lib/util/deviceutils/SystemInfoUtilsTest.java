/*
 * Robolectric tests of device id selection and OAID setup. getDeviceId first reads an id saved in
 * a shared Documents file, then the app's own file. With neither saved it takes the OAID, else the
 * IMEI, else the secure ANDROID_ID, else a random 36-character id, and saves the choice to both
 * files. OAIDInit stores the id that MdidSdkHelper reports, stores ids made only of zeros and
 * dashes as empty, and keeps the previous id when support is off.
 */
package com.galravex.lib.util.deviceutils;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.util.oaid.OAIDConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoUtilsTest {

    private final Context c = RuntimeEnvironment.getApplication();
    // the shared Documents file, as SystemInfoUtils places it
    private final File ext = new File(c.getExternalFilesDir(null).getPath().replaceFirst("/Android/.*", ""),
            "Documents/SdkFile/p_sdkFile.txt");
    /**
     * The app-private copy that getDeviceId also reads and writes.
     */
    private final File self = new File(SystemInfoUtils.getSelfPath(c), "p_sdkFile.txt");

    /**
     * Deletes both saved copies so getDeviceId must choose afresh.
     */
    private String fresh() {
        ext.delete();
        self.delete();
        return SystemInfoUtils.getDeviceId(c);
    }

    @Test
    public void deviceIdPrefersSavedThenOaidImeiAndroidIdRandom() throws Exception {
        HttpConstant.SDK_PACK_NAME = "p";
        HttpConstant.IMEI = "imei";
        OAIDConstants.OAID = "oaid";
        assertEquals("oaid", fresh());
        // The choice was also written to the app's own file.
        assertEquals("oaid", SystemInfoUtils.getSelfSaveDeviceId(c));
        OAIDConstants.OAID = "other";
        // A saved id wins over a changed OAID.
        assertEquals("oaid", SystemInfoUtils.getDeviceId(c));
        assertTrue(ext.delete());
        // With the shared file gone, the app's own copy still answers.
        assertEquals("oaid", SystemInfoUtils.getDeviceId(c));
        try (FileWriter w = new FileWriter(ext)) {
            w.write("ext");
        }
        // When both files exist, the shared file wins over the app's own copy.
        assertEquals("ext", SystemInfoUtils.getDeviceId(c));

        // An empty OAID falls through to the IMEI.
        OAIDConstants.OAID = "";
        assertEquals("imei", fresh());
        HttpConstant.IMEI = "";
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        assertEquals("aid", fresh());
        // With no ANDROID_ID either, a random id is made and saved to both files.
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String random = fresh();
        assertEquals(36, random.length());
        assertEquals(random, SystemInfoUtils.getExternalSaveDeviceId(c));
        assertEquals(random, SystemInfoUtils.getSelfSaveDeviceId(c));
    }

    @Test
    public void oaidInitKeepsRealIdsOnly() {
        OAIDConstants.isSupportOaid = true;
        // Presets what MdidSdkHelper reports for OAIDInit to read.
        MdidSdkHelper.code = 0;
        MdidSdkHelper.support = true;
        MdidSdkHelper.oaid = "a1b2-c3";
        SystemInfoUtils.OAIDInit(c);
        assertEquals("a1b2-c3", OAIDConstants.OAID);
        for (String zero : new String[]{"00000000-0000-0000-0000-000000000000", "0000000000000000"}) {
            MdidSdkHelper.oaid = zero;
            SystemInfoUtils.OAIDInit(c);
            // Both all-zero forms are stored as empty, while support stays on.
            assertEquals("", OAIDConstants.OAID);
        }
        assertTrue(OAIDConstants.isSupportOaid);

        OAIDConstants.OAID = "kept";
        // With this code and support off, the stored OAID is left as it was and isSupportOaid is
        // cleared.
        MdidSdkHelper.code = 1008612;
        MdidSdkHelper.support = false;
        MdidSdkHelper.oaid = "new";
        SystemInfoUtils.OAIDInit(c);
        assertEquals("kept", OAIDConstants.OAID);
        assertFalse(OAIDConstants.isSupportOaid);
    }
}
