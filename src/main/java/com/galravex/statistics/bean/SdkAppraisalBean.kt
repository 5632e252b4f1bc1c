/*
 * Holds integer settings mapped by Jackson to JSON keys, plus an optional STS token object; each
 * integer defaults to 0 and the token to null.
 */
package com.galravex.statistics.bean

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Only netSampleRate and stsToken use JSON keys that differ from their property names, nrmf and
 * sts_token.
 */
data class SdkAppraisalBean(
    @JsonProperty("login")
    var login: Int = 0,
    @JsonProperty("statistical")
    var statistical: Int = 0,
    @JsonProperty("pay")
    var pay: Int = 0,
    @JsonProperty("vip_level")
    var vip_level: Int = 0,
    @JsonProperty("tripartite")
    var tripartite: Int = 0,
    @JsonProperty("tracker")
    var tracker: Int = 0,
    @JsonProperty("nrmf")
    var netSampleRate: Int = 0,

    @JsonProperty("sts_token")
    var stsToken: StsTokenBean? = null
)
