/*
 * Static lifecycle state for tracking: start time, a weak context, the init and permission status,
 * the sampling flag and the user options. preInit records the start time, and init moves the
 * status to HAS_PERMISSION and draws the sample. init then starts the token request, whose success
 * sets DONE through setInitStatus. noPermission blocks uploads and clears the cache, while exit
 * resets the state for a fresh init. ReportDataManager reads everything through the protected
 * accessors.
 */
package com.galravex.tracker;

import android.content.Context;

import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.tracker.bean.TrackOptions;
import com.galravex.tracker.impl.OKHttpListener;
import com.galravex.tracker.impl.URLHttpListener;
import com.galravex.tracker.util.Constants;
import com.galravex.tracker.util.TrackLog;

import java.lang.ref.WeakReference;

import okhttp3.EventListener;

public class TrackManager {

    /**
     * sdk启动开始时间
     */
    private static long mStartSDKTime;

    /**
     * A weak reference, so holding the context here does not keep it alive.
     */
    private static WeakReference<Context> mWeakContext;

    /**
     * sdk初始化状态和权限状态
     */
    private static Constants.InitStatus mInitStatus = Constants.InitStatus.UNKNOWN;

    /**
     * 全局标识位，标识是否在采样率范围内
     */
    private static boolean mInSampleRate;

    public static void preInit() {
        // This start time is what use_time is measured from.
        mStartSDKTime = System.currentTimeMillis();
        DeviceInfoConstant.initCPUUtil();
    }

    public static void init(Context context, int sampleRate) {
        // 如果sdk已经完成初始化
        if (mInitStatus == Constants.InitStatus.DONE) return;
        mInitStatus = Constants.InitStatus.HAS_PERMISSION;
        // A context that is still alive is kept, and a newly passed one is ignored.
        if (mWeakContext == null || mWeakContext.get() == null) {
            mWeakContext = new WeakReference<>(context);
        }
        // The sample is drawn once per init, and every non-error event in the run follows it.
        mInSampleRate = ReportDataManager.get().decideIsInSampleRate(sampleRate);
        DeviceInfoConstant.initBatteryUtil(getContext());
        ReportDataManager.get().startStsTokenRequest();
    }

    /**
     * Moving away from UNKNOWN/HAS_PERMISSION stops caching, and the cached rows are deleted.
     */
    public static void noPermission() {
        mInitStatus = Constants.InitStatus.NO_PERMISSION;
        ReportDataManager.get().deleteAllDataForDB();
    }

    private static TrackOptions mTrackOptions;

    public static void setTrackOptions(TrackOptions options) {
        mTrackOptions = options;
    }

    public static EventListener.Factory getOkHttpListener() {
        return OKHttpListener.get();
    }

    public static com.galravex.lib.network.urlhttp.EventListener.Factory getURLHttpListener() {
        return URLHttpListener.get();
    }

    public static void setLogEnable(boolean enable) {
        TrackLog.setLogEnable(enable);
    }

    public static void exit() {
        DeviceInfoConstant.unRegisterBatteryUtil();
        if (mWeakContext != null) {
            // Clearing lets getContext fall back to the holder context. Options are not reset
            // here.
            mWeakContext.clear();
        }
        mStartSDKTime = 0L;
        mInSampleRate = false;
        // Back to UNKNOWN, so later events are cached again until the next init completes.
        mInitStatus = Constants.InitStatus.UNKNOWN;
    }


    protected static long getStartSDKTime() {
        return mStartSDKTime;
    }

    /**
     * Falls back to the holder's context if none was set or it was collected.
     */
    protected static Context getContext() {
        if (mWeakContext == null || mWeakContext.get() == null) {
            mWeakContext = new WeakReference<>(SDKContextHolder.getContext());
        }
        return mWeakContext.get();
    }

    protected static Constants.InitStatus initStatus() {
        return mInitStatus;
    }

    protected static TrackOptions getTrackOptions() {
        return mTrackOptions;
    }

    /**
     * ReportDataManager sets DONE once the token request succeeds.
     */
    protected static void setInitStatus(Constants.InitStatus initStatus) {
        mInitStatus = initStatus;
    }

    protected static boolean inSampleRate() {
        return mInSampleRate;
    }

    private TrackManager() {
    }

    private static class InstanceHolder {
        private static final TrackManager instance = new TrackManager();
    }

}
