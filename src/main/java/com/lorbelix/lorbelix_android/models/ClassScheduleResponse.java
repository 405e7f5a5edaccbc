/*
 * Adds two message strings, msg and schedMsg, to the inherited ok value, each with a plain getter
 * and setter.
 */
package com.lorbelix.lorbelix_android.models;

public class ClassScheduleResponse extends BaseResponse {
    String msg;
    String schedMsg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSchedMsg() {
        return schedMsg;
    }

    public void setSchedMsg(String schedMsg) {
        this.schedMsg = schedMsg;
    }
}
