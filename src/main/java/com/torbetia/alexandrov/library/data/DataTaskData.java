package com.torbetia.alexandrov.library.data;

/**
 * What a data task does and, once it has run, how it ended.
 */
public class DataTaskData {
    public enum TaskType {
        PreDownloadAppInfo,
        DownloadAppInfo,
        DownloadFileDb,
        DownloadApplications,
        DownloadAds,
        DownloadBooks,
        DownloadFanfics
    }

    public enum TaskResult {
        Success,
        Fail,
        /**
         * Set when the task found nothing to load.
         */
        Unnecessary
    }

    private final TaskType m_taskType;
    /**
     * Null until the task ends; an event read before then reports no result.
     */
    private TaskResult m_taskResult = null;

    public DataTaskData(TaskType taskType) {
        m_taskType = taskType;
    }

    public TaskType getTaskType() {
        return m_taskType;
    }

    public TaskResult getTaskResult() {
        return m_taskResult;
    }

    public void setTaskResult(TaskResult taskResult) {
        m_taskResult = taskResult;
    }
}
