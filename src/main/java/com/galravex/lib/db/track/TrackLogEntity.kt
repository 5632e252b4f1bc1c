package com.galravex.lib.db.track

/**
 * One cached tracker log: its JSON.
 */
data class TrackLogEntity(val paramJson: String?)
