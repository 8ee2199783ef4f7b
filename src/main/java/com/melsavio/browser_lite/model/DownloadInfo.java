/*
 * Holds one download's fields for the download list, as plain getters and setters with no checks.
 * Strings stay null and numbers stay 0 until they are set.
 */
package com.melsavio.browser_lite.model;

/**
 * One download: a row of the download table plus the live state of its FileDownloader task.
 * downloadState holds the FileDownloader status codes (2 connected, 3 progress, -1 error,
 * -2 paused, -3 completed).
 */
public class DownloadInfo {
    private String url;
    private String fileName;
    private String filePath;
    /**
     * Id of the download task, printed first by toString.
     */
    private int downloadId;
    private long totalSize;
    /**
     * Amount received so far. toString prints it before totalSize as done/total, for example
     * size=512/2048.
     */
    private long downloadSize;
    private String mediaType;
    /**
     * Compared against the status codes listed above; it reads 0 until a state is set.
     */
    private int downloadState;
    /**
     * Creation time stored with the row; toString leaves it out.
     */
    private long creatTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public long getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(long creatTime) {
        this.creatTime = creatTime;
    }

    @Override
    public String toString() {
        // Gives every field except creatTime, in one line, for logging.
        return "DownloadInfo{id=" + downloadId + ", url=" + url + ", fileName=" + fileName
                + ", filePath=" + filePath + ", size=" + downloadSize + "/" + totalSize
                + ", mediaType=" + mediaType + ", state=" + downloadState + "}";
    }
}
