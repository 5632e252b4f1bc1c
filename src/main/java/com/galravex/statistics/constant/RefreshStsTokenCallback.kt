/*
 * When the token request succeeds, save copies each field of the answer into the SDKConstant
 * credentials that the log signing reads; a failure only logs the code.
 */
package com.galravex.statistics.constant

import android.util.Log
import com.galravex.lib.constant.SDKConstant
import com.galravex.lib.network.net.BaseHttpRequest
import com.galravex.lib.network.net.bean.ResponseBean
import com.galravex.statistics.bean.StsTokenBean

/**
 * Puts the token the server answers into the credentials the log requests are signed with.
 */
class RefreshStsTokenCallback : BaseHttpRequest.Callback<ResponseBean<StsTokenBean>>() {

    override fun onRequestSuccess(result: ResponseBean<StsTokenBean>?) {
        // A null result or null data leaves the old credentials in place.
        result?.data?.let { save(it) }
    }

    override fun onRequestDefeat(bean: ResponseBean<*>?) {
        Log.e("RefreshStsTokenCallback", "onRequestDefeat: ${bean?.code}")
    }

    companion object {
        /**
         * In the companion, so a token obtained elsewhere can be stored without a callback
         * instance; each field is copied as is, null included.
         */
        fun save(token: StsTokenBean) {
            SDKConstant.ALIYUN_ACCESS_KEY_ID = token.accessKeyId
            SDKConstant.ALIYUN_ACCESS_KEY_SECRET = token.accessKeySecret
            SDKConstant.ALIYUN_SECURITY_TOKEN = token.securityToken
            SDKConstant.ALIYUN_PROJECT = token.project
            SDKConstant.ALIYUN_ENDPOINT = token.endpoint
            SDKConstant.ALIYUN_LOGSTORE_STATISTICS = token.logStore
        }
    }
}
