/*
 * Holds one log record: a LogType fixed at construction, plus mutable event, description, detail,
 * extras and configId strings that stay null until set. crash() is a shortcut for a CRASH record,
 * and UploadInfo.create copies these fields into an upload row.
 */
package com.elvano.sdk.log;

/**
 * 一条待保存上报的日志
 */
public class LogInfo {
    /**
     * final with no setter, so a record's kind cannot change after it is created.
     */
    private final LogType type;
    private String configId;
    private String event;
    private String description;
    private String detail;
    private String extras;

    public LogInfo(LogType type) {
        this.type = type;
    }

    public static LogInfo crash() {
        return new LogInfo(LogType.CRASH);
    }

    public LogType getType() {
        return type;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
