package com.cs.beam.context

import com.cs.beam.db.common.LogsEntity

/**
 * Carries the logs of one task's outside calls; the caller that holds the context reads them from
 * logs.
 */
class TaskContext {
    private val taskLogs = mutableListOf<LogsEntity>()

    /**
     * A copy, so callers cannot change the stored logs or see later appends.
     */
    val logs: List<LogsEntity>
        get() = taskLogs.toList()

    fun createLogInstance(): LogsEntity = LogsEntity()

    // A null log, as passed when logging is off, is ignored.
    fun appendLog(log: LogsEntity?) {
        log?.let { taskLogs.add(it) }
    }
}
