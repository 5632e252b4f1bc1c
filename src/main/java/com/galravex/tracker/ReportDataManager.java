/*
 * Decides what happens to each tracked network event: it is cached, uploaded or dropped.
 * toTrackUpload adds shared device and app fields to an event. Until the tracker is initialised,
 * it stores the event as JSON in TrackLogSql; after that it samples the event and uploads it
 * through UploadDataTrackImpl. startStsTokenRequest fetches log-service credentials and stores
 * them in SDKConstant. It then builds trackUrl, marks TrackManager as DONE and flushes the cached
 * rows through toTrackUploadWithDB. reportFilter tells the request listeners which URLs to leave
 * untracked. The init status and the sampling flag live in TrackManager.
 */
package com.galravex.tracker;

import android.text.TextUtils;
import android.util.Log;

import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.db.track.TrackLogEntity;
import com.galravex.lib.db.track.TrackLogSql;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.network.urlhttp.JsonConverter;
import com.galravex.lib.network.urlhttp.helper.AbsBaseRequest;
import com.galravex.lib.util.GMAppUtil;
import com.galravex.lib.util.deviceutils.GMAppVersionUtils;
import com.galravex.tracker.bean.StsToken;
import com.galravex.tracker.bean.TrackOptions;
import com.galravex.tracker.impl.UploadDataTrackImpl;
import com.galravex.tracker.interfaces.IUploadCallback;
import com.galravex.tracker.request.StsTokenRequest;
import com.galravex.tracker.util.Constants;
import com.galravex.tracker.util.TrackLog;
import com.galravex.tracker.util.TrackUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance reached through get(). It is also the upload callback, but the callback methods
 * below ignore the outcome.
 */
public class ReportDataManager implements IUploadCallback {

    /**
     * 黑名单URL
     */
    private List<String> mBlackListUrls;

    /**
     * reportFilter compares against this with equals, so the URL must match exactly, query string
     * included, to be skipped.
     */
    private final String mStsTokenUrl = HttpConstant.appraisalUrl + "/api/v1/app/stsToken";

    /**
     * 标记是否token刷新中
     */
    public boolean mIsRefreshToken = false;

    /**
     * The log service's own uploads are never tracked, across exit and a new start too.
     */
    private ReportDataManager() {
        addBlackListUrl("log.aliyuncs.com");
    }

    /**
     * 请求stsToken信息，并且随着信息而来的是ALIYUN的数据
     * 需要配置日志上传的相关参数，
     * 针对数据库缓存的数据进行重新采样，决定数据是否上报，数据上报
     */
    public void startStsTokenRequest() {
        Map<String, Object> params = new LinkedHashMap<>();
        // Asks the token endpoint for credentials scoped to the "apm" module.
        params.put("module", "apm");
        StsTokenRequest request = new StsTokenRequest();
        request.setCallBack(new AbsBaseRequest.CallBack<ResponseBean<StsToken>>() {
            @Override
            public void onRequestSuccess(ResponseBean<StsToken> bean) {
                super.onRequestSuccess(bean);
                // A null response or null data changes nothing. The status stays HAS_PERMISSION,
                // so toTrackUpload keeps writing events to the database.
                if (bean != null && bean.getData() != null) {
                    StsToken stsToken = bean.getData();
                    SDKConstant.INSTANCE.setALIYUN_ACCESS_KEY_ID(stsToken.accessKeyId);
                    SDKConstant.INSTANCE.setALIYUN_ACCESS_KEY_SECRET(stsToken.accessKeySecret);
                    SDKConstant.INSTANCE.setALIYUN_SECURITY_TOKEN(stsToken.securityToken);
                    SDKConstant.INSTANCE.setALIYUN_PROJECT(stsToken.project);
                    SDKConstant.INSTANCE.setALIYUN_ENDPOINT(stsToken.endpoint);
                    SDKConstant.INSTANCE.setALIYUN_LOGSTORE_APM(stsToken.logStore);
                    HttpConstant.trackUrl = "https://" + SDKConstant.INSTANCE.getALIYUN_PROJECT() + "." +
                            SDKConstant.INSTANCE.getALIYUN_ENDPOINT();
                    // 初始化配置完成
                    TrackManager.setInitStatus(Constants.InitStatus.DONE);

                    // 检查数据库中是否有滞留未上报的数据，
                    // 需要先判断是否在采样率范围内
                    ReportDataManager.get().toTrackUploadWithDB();
                }
            }

            // Failure leaves the init status untouched, so events keep being cached until a later
            // init succeeds.
            @Override
            public void onRequestDefeat(ResponseBean response) {
                super.onRequestDefeat(response);
            }
        });
        // Sends params as a JSON POST; the outcome arrives through the callback set above.
        request.sendPostJsonRequest(params);
    }

    /**
     * sdk性能数据采集完毕后进行上报
     *
     * @param eventType    事件类型
     * @param eventContent 事件内容
     */
    public void toTrackUpload(String eventType, Map<String, Object> eventContent) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("event_type", eventType);
        params.put("event_content", eventContent);
        // Fields are kept in insertion order: event_type, event_content, then the basic device and
        // app fields.
        addBasicParams(params);

        Constants.InitStatus initStatus = TrackManager.initStatus();
        // Only UNKNOWN and HAS_PERMISSION cache to the database; any other status goes to the
        // sampling branch below.
        if (initStatus == Constants.InitStatus.UNKNOWN || initStatus == Constants.InitStatus.HAS_PERMISSION) {
            // 未初始化sdk权限或者有权限但未初始化完成，则缓存数据库，否则直接上报
            String paramJson = JsonConverter.objectToJson(params);
            // 插入数据到数据库
            TrackLogSql.INSTANCE.insert(paramJson);
        } else {
            // 已经初始化，直接上传数据，
            // 这里判断采样率采用404
            if (isInSampleRateWithCode(TrackUtil.getStatusCodeFromMap(eventContent))){
                // A new uploader is created for each event; its results are not reported back
                // here.
                UploadDataTrackImpl trackImpl = new UploadDataTrackImpl();
                trackImpl.onUploadTrackData(params);
            }
        }
    }

    /**
     * 从数据库查询之前缓存的数据，然后上报
     */
    public void toTrackUploadWithDB() {
        // 从数据库读取数据
        List<TrackLogEntity> sqlList = TrackLogSql.INSTANCE.query();
        // A null or empty result means nothing was cached, so nothing is deleted or uploaded.
        if (sqlList == null || sqlList.isEmpty()) {
            // 没有数据缓存
            return;
        }
        List<String> uploadList = new ArrayList<>();
        // 数据采样
        for (TrackLogEntity entity : sqlList) {
            String paramJson = entity.getParamJson();
            // 这里判断采样率采用404
            if (isInSampleRateWithCode(getCodeWithJson(paramJson))) {
                uploadList.add(paramJson);
                TrackLog.i("db可上报：" + entity);
            } else {
                TrackLog.i("db被过滤：" + entity);
            }
        }
        // 清空数据库缓存 (the rows read; rows cached since stay)
        TrackLogSql.INSTANCE.delete(sqlList.size());
        // If every row was filtered out, the rows are still deleted above, so the dropped events
        // are lost.
        if (uploadList.isEmpty()) {
            return;
        }

        UploadDataTrackImpl trackImpl = new UploadDataTrackImpl();
        // 批量上传
        trackImpl.onBatchUploadTrackData(uploadList);
    }

    /**
     * Called from TrackManager.noPermission.
     */
    public void deleteAllDataForDB() {
        // 没有权限，删除全部数据库数据
        TrackLogSql.INSTANCE.delete();
    }

    /**
     * 如果用户没有对应模块的权限，则不进行性能监控数据上报
     *
     * @param requestUrl 上报对应的由后台配置的上报地址
     * @return true过滤，false未过滤
     */
    public boolean reportFilter(String requestUrl) {
        // The checks run in order: no permission, then the blacklist, then the token request. Each
        // match returns true at once.
        if (TrackManager.initStatus() == Constants.InitStatus.NO_PERMISSION) {
            // sdk没有权限上报性能数据
            Log.i("Track_Log", "没有性能监控模块权限,url=" + requestUrl);
            return true;
        }
        if (checkBlackList(requestUrl)) {
            // 在黑名单中的请求不进行埋点上报
            return true;
        }
        // Only the token URL is checked, and only while the flag is set. Resetting the flag means
        // just the first matching request after it is raised is skipped.
        if (mStsTokenUrl.equals(requestUrl) && mIsRefreshToken) {
            // 这个请求是请求stsToken信息的，不进行埋点上报
            mIsRefreshToken = false;
            return true;
        }
        return false;
    }

    /**
     * 根据传入的采样率，决定是否本次sdk进行使用，
     * 计算1-100步长抽取的当前采样率范围内的数值，判断当前值是否在采样率以内
     *
     * @param netSampleRate 传入采样率范围1-100
     * @return true-本次sdk启用，false-不启用
     */
    public boolean decideIsInSampleRate(int netSampleRate) {
        try {
            // If the algorithm is unavailable, the catch below leads to false, so the run counts
            // as not sampled.
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            // random falls in 1..100. For example, netSampleRate 30 returns true for draws 1..30,
            // about a 30% chance. A rate of 0 or less is always false, and 100 or more is always
            // true.
            int random = secureRandom.nextInt(100) + 1;
            TrackLog.i("random=" + random + ",netSampleRate=" + netSampleRate);
            if (random <= netSampleRate) {
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 添加基础的参数
     */
    private void addBasicParams(Map<String, Object> params) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        // Device info and app version are read from TrackManager's context, which falls back to
        // the holder context.
        params.put("device", DeviceInfoConstant.getDeviceInfoV2(TrackManager.getContext()));
        params.put("sdk_ver", "1.2.1");
        params.put("app_ver", GMAppVersionUtils.getVersionName(TrackManager.getContext()));
        params.put("appid", SDKConstant.INSTANCE.getSDK_APP_ID());
        // channel is only added when it is not the empty string.
        if (!"".equals(SDKConstant.INSTANCE.getSDK_CHANNEL())) {
            params.put("channel", SDKConstant.INSTANCE.getSDK_CHANNEL());
        }
        params.put("app_package", HttpConstant.SDK_PACK_NAME);
        TrackOptions options = TrackManager.getTrackOptions();
        // When options are absent or an id is empty, the literal text "null" is sent rather than a
        // JSON null.
        params.put("user_id", options == null ? "null" : toNullString(options.userId));
        params.put("server_id", options == null ? "null" : toNullString(options.serverId));
        params.put("is_front", GMAppUtil.isForegroundApp(TrackManager.getContext()) ? 1 : 0);
        // Whole seconds since preInit recorded the start time. For example, 90,500 ms elapsed
        // gives 90.
        params.put("use_time", (System.currentTimeMillis() - TrackManager.getStartSDKTime()) / 1000);
    }

    private String toNullString(String val) {
        // Maps both null and "" to the text "null".
        return TextUtils.isEmpty(val) ? "null" : val;
    }


    /**
     * 判断当前状态码是否需要上報 404及以上需要上報
     *
     * @param code 返回状态码
     * @return true 当前在设置的采样率范围，需要进行上报
     */
    private boolean isInSampleRateWithCode(int code) {
        // 如果404以上，则上传数据
        return code >= 404 || (TrackManager.inSampleRate() &&
                TrackManager.initStatus() == Constants.InitStatus.DONE);
    }

    /**
     * True only when all three hold: the code is below 404, this run was not sampled in, and the
     * status is DONE. For example, 200 while unsampled and DONE gives true, and 404 gives false.
     */
    public boolean isNotInSampleRateWithNormal(int code) {
        return code < 404 && (!TrackManager.inSampleRate() &&
                TrackManager.initStatus() == Constants.InitStatus.DONE);
    }

    /**
     * 获取状态码
     *
     * @param json json数据
     * @return status code
     */
    private int getCodeWithJson(String json) {
        // The result is 0 for empty text, malformed JSON or a missing event_content. optInt also
        // yields 0 when status_code is missing or not numeric.
        if (TextUtils.isEmpty(json)) {
            return 0;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            JSONObject eventContent = jsonObject.optJSONObject("event_content");
            if (eventContent != null) {
                return eventContent.optInt("status_code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 设置黑名单url
     *
     * @param url 不进行性能监控上报的url
     */
    private void addBlackListUrl(String url) {
        // The list is created on first use; the constructor's call is that first use.
        if (mBlackListUrls == null) {
            mBlackListUrls = new ArrayList<>();
        }
        mBlackListUrls.add(url);
    }

    /**
     * 检查是否在黑名单
     *
     * @param url 当前url
     * @return true-在黑名单， false-未在黑名单
     */
    private boolean checkBlackList(String url) {
        // A null or empty URL never matches.
        if (mBlackListUrls == null || mBlackListUrls.isEmpty() || TextUtils.isEmpty(url)) {
            return false;
        }
        for (String blackListUrl : mBlackListUrls) {
            // This is a substring match, so any URL containing the entry matches, including every
            // path and subdomain of that host.
            if (url.contains(blackListUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 静默日志上报，上报成功或不成功不处理回调
     */
    @Override
    public void onSuccess() {

    }

    /**
     * Failures are not retried or logged here.
     */
    @Override
    public void onFail() {

    }


    /**
     * The holder class is initialised on the first call, which creates the instance once in a
     * thread-safe way under JVM class-loading rules.
     */
    public static ReportDataManager get() {
        return InstanceHolder.instance;
    }

    private static final class InstanceHolder {
        private static final ReportDataManager instance = new ReportDataManager();
    }
}
