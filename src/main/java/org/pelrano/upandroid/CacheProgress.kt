/*
 * Holds one progress update: a percentage, stage title, log line, and completion and error flags.
 */
package org.pelrano.upandroid

data class CacheProgress(
    val percent: Int,
    val stageTitle: String,
    val logLine: String,
    val isComplete: Boolean = false,
    val isError: Boolean = false
)
