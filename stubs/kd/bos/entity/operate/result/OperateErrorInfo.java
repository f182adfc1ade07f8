// Stand-in for the host platform: one error of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private String errorLevel = ErrorLevel.Error.name();
    private Object pkValue;
    private String title;

    public OperateErrorInfo() {
    }

    /**
     * This stub ignores the error code argument and keeps no code on the error, unlike the
     * platform's class, which stores it.
     */
    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorLevel = level.name();
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setLevel(ErrorLevel level) {
        this.errorLevel = level.name();
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
