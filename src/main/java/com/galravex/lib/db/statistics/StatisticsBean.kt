package com.galravex.lib.db.statistics

/**
 * One cached statistics event: its JSON.
 */
data class StatisticsBean(val info: String?)
