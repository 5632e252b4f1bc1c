package com.galravex.tracker.bean;

/**
 * The log service credentials of the token answer.
 */
public class StsToken {
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    public String project;
    public String endpoint;
    public String logStore;
}
