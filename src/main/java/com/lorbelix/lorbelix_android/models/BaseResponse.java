/*
 * Holds an integer ok value that response classes such as ClassScheduleResponse inherit.
 */
package com.lorbelix.lorbelix_android.models;

public class BaseResponse {
    int ok;

    public int getOk() {
        return ok;
    }

    public void setOk(int ok) {
        this.ok = ok;
    }
}
