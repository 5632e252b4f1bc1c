/*
 * Callback interface that receives whether one report upload succeeded or failed.
 */
package com.galravex.tracker.interfaces;

/**
 * 上报结果回调
 */
public interface IUploadCallback {

    void onSuccess();

    void onFail();
}
