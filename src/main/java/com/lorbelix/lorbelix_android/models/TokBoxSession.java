/*
 * Holds the session ids and tokens for two roles, student and teacher, as four independent strings
 * with getters and setters.
 */
package com.lorbelix.lorbelix_android.models;

public class TokBoxSession {
    private String tokboxStudentSessionId;
    private String tokboxStudentToken;
    private String tokboxTeacherSessionId;
    private String tokboxTeacherToken;

    /**
     * Nothing ties a session id to its token, so callers must pair the student id with the student
     * token and the teacher id with the teacher token themselves; any value, including null, is
     * accepted.
     */
    public String getTokboxStudentSessionId() {
        return tokboxStudentSessionId;
    }

    public void setTokboxStudentSessionId(String tokboxStudentSessionId) {
        this.tokboxStudentSessionId = tokboxStudentSessionId;
    }

    public String getTokboxStudentToken() {
        return tokboxStudentToken;
    }

    public void setTokboxStudentToken(String tokboxStudentToken) {
        this.tokboxStudentToken = tokboxStudentToken;
    }

    public String getTokboxTeacherSessionId() {
        return tokboxTeacherSessionId;
    }

    public void setTokboxTeacherSessionId(String tokboxTeacherSessionId) {
        this.tokboxTeacherSessionId = tokboxTeacherSessionId;
    }

    public String getTokboxTeacherToken() {
        return tokboxTeacherToken;
    }

    public void setTokboxTeacherToken(String tokboxTeacherToken) {
        this.tokboxTeacherToken = tokboxTeacherToken;
    }
}
