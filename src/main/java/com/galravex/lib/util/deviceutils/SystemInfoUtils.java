/*
 * Produces a device identifier that stays the same across calls by saving the first chosen value
 * to two text files and reading those files back before anything else. getDeviceId tries the file
 * under the shared Documents folder, then the one in the app's own external Documents folder, then
 * OAID, IMEI, Android ID and finally a generated UUID, and writes whichever non-file source wins
 * to both files. OAIDInit fills OAIDConstants.OAID through OaidHelper, so getDeviceId sees an OAID
 * only after that callback has set it. File errors are printed and swallowed: reads then yield an
 * empty string and a write may skip one location.
 */
package com.galravex.lib.util.deviceutils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IdSupplier;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.util.StringUtil;
import com.galravex.lib.util.oaid.OAIDConstants;
import com.galravex.lib.util.oaid.OaidHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Objects;
import java.util.UUID;

/**
 * 硬件标识
 */
public class SystemInfoUtils {

    /**
     * Holds the most recent result, but getDeviceId overwrites it at its start on every call
     * instead of returning a cached value.
     */
    private static String mDeviceId = "";

    private static final String TAG = "SystemInfoUtils";


    public static String getDeviceId(Context context) {

        // 获取外部SD卡体的唯一标识
        mDeviceId = getExternalSaveDeviceId(context);
        // A missing or empty file falls through to the next source; file content is returned
        // exactly as read.
        if (!TextUtils.isEmpty(mDeviceId)) {
            return mDeviceId;
        }
        // 获取自身存储卡体的唯一标识
        mDeviceId = getSelfSaveDeviceId(context);
        if (!TextUtils.isEmpty(mDeviceId)) {
            return mDeviceId;
        }

        // oaid
        mDeviceId = OAIDConstants.OAID;
        if (!TextUtils.isEmpty(mDeviceId)) {
            // Saving here makes later calls return this value from the first file step, even if
            // OAID, IMEI or Android ID later change.
            saveDeviceId(mDeviceId, context);
            return mDeviceId;
        }

        // imei
        mDeviceId = HttpConstant.IMEI;
        if (!TextUtils.isEmpty(mDeviceId)) {
            saveDeviceId(mDeviceId, context);
            return mDeviceId;
        }

        // androidId
        mDeviceId = GMDeviceUtils.getAndroidID(context);
        if (!TextUtils.isEmpty(mDeviceId)) {
            saveDeviceId(mDeviceId, context);
            return mDeviceId;
        }

        // RandomId
        mDeviceId = getRandomId();
        // The generated ID is never empty, so this last step always saves and returns a value.
        saveDeviceId(mDeviceId, context);
        return mDeviceId;
    }

    /**
     * Unsupported results leave OAIDConstants.OAID unchanged; supported results overwrite it, with
     * an empty string when the filtered ID is empty, "0" or "0-".
     */
    public static void OAIDInit(Context context) {
        OaidHelper helper = new OaidHelper(new OaidHelper.AppIdsUpdater() {
            @Override
            public void OnIdsAvalid(boolean supported, IdSupplier idSupplier) {
                if (!supported) {
                    return;
                }
                String oaid = idSupplier.getOAID();

                //对获取的OAID(id)做一些处理,或者直接保存起来
                String tmpOAID = StringUtil.filter(oaid);
                if (TextUtils.isEmpty(tmpOAID) || "0".equals(tmpOAID) || "0-".equals(tmpOAID)) {
                    oaid = "";
                }
                OAIDConstants.OAID = oaid;
            }
        });
        helper.getDeviceIds(context);
    }


    /**
     * 随机Id
     */
    public static String getRandomId() {
        // 三个长度先相加，再与指纹拼接
        String serial = Build.BOARD.length() + Build.BRAND.length() +
                Build.MODEL.length() + Build.FINGERPRINT;

        // The int hash of the string, sign-extended, fills the high 64 bits and the current time
        // in milliseconds the low 64 bits, so each call yields a different ID. For example,
        // lengths 5, 6 and 7 give the prefix "18" before the fingerprint.
        UUID deviceUuid = new UUID(serial.hashCode(),
                System.currentTimeMillis());
        return deviceUuid.toString();
    }

    /**
     * Writes the same ID to both locations in separate try blocks, so a failure in the first does
     * not stop the second; FileWriter replaces any previous content.
     */
    public static void saveDeviceId(String id, Context context) {
        try {
            File file = new File(getDocumentsPath(context), "/SdkFile"); //创建一个新文件夹（如果没有读写权限可能会报错）
            if (!file.exists()) //如果文件夹不存在
                file.mkdirs(); //创建文件夹
            // This path matches the one read by getExternalSaveDeviceId, and the second block's
            // path matches getSelfSaveDeviceId.
            File file1 = new File(getDocumentsPath(context) + "/SdkFile/" + HttpConstant.SDK_PACK_NAME + "_sdkFile.txt");
            if (!file1.exists()) //如果文件不存在
                file1.createNewFile(); //创建文件

            FileWriter fileWriter = new FileWriter(file1);
            BufferedWriter bw = new BufferedWriter(fileWriter);
            bw.write(id); //向文件中写入内容
            bw.flush(); //刷新缓冲区数据

            fileWriter.close();//关闭文件
            bw.close(); //关闭缓冲区
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File file = new File(getSelfPath(context) + "/" + HttpConstant.SDK_PACK_NAME + "_sdkFile.txt");
            if (!file.exists()) //如果文件不存在
                file.createNewFile(); //创建文件

            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fileWriter);
            bw.write(id); //向文件中写入内容
            bw.flush(); //刷新缓冲区数据

            fileWriter.close();//关闭文件
            bw.close(); //关闭缓冲区
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole shared-folder file in 10-character chunks; returns "" when the file is
     * missing or any error occurs.
     */
    public static String getExternalSaveDeviceId(Context context) {
        String id = "";
        try {
            File file = new File(getDocumentsPath(context), "/SdkFile/" + HttpConstant.SDK_PACK_NAME + "_sdkFile.txt");
            StringBuilder text = new StringBuilder();
            if (file.exists()) {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                int c = 0;
                char ch[] = new char[10];
                while ((c = br.read(ch)) != -1) {
                    text.append(ch, 0, c);
                }
                fr.close();
                br.close();
                id = text.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Same read as getExternalSaveDeviceId, but from the app-specific Documents directory.
     */
    public static String getSelfSaveDeviceId(Context context) {
        String id = "";
        try {
            File file = new File(getSelfPath(context), HttpConstant.SDK_PACK_NAME + "_sdkFile.txt");
            StringBuilder text = new StringBuilder();
            if (file.exists()) {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                int c = 0;
                char ch[] = new char[10];
                while ((c = br.read(ch)) != -1) {
                    text.append(ch, 0, c);
                }
                fr.close();
                br.close();
                id = text.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Climbs from the app's external files directory, e.g.
     * /storage/emulated/0/Android/data/<pkg>/files, past data and Android until the path holds no
     * "/Android", here /storage/emulated/0, then appends Documents. A null directory throws
     * NullPointerException, which callers catch.
     */
    private static String getDocumentsPath(Context context) {
        File filesDir = context.getExternalFilesDir(null);
        // 向上查找，直到路径中不再包含 /Android
        do {
            filesDir = Objects.requireNonNull(filesDir).getParentFile();
        } while (Objects.requireNonNull(filesDir).getAbsolutePath().contains("/Android"));
        return Objects.requireNonNull(filesDir).getAbsolutePath() + "/" + Environment.DIRECTORY_DOCUMENTS;
    }

    /**
     * getExternalFilesDir may return null, making this throw; the read and save methods catch that
     * and treat it as a failure.
     */
    public static String getSelfPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        return dir.getAbsolutePath();
    }

}
