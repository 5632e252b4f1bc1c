package com.galravex.tracker.bean;

/**
 * The game's player and server ids, sent with every event.
 */
public class TrackOptions {
    public final String userId;
    public final String serverId;

    public TrackOptions(String userId, String serverId) {
        this.userId = userId;
        this.serverId = serverId;
    }
}
