/*
 * Holds a code-check reply that Gson fills from the JSON keys days, expired_at, active_at, freeze,
 * status, phone and token. The class has getters but no setters or constructor, so its values come
 * only from parsing.
 */
package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

public class CheckCodeResponse {
    @SerializedName("days")
    private int days;

    /**
     * expired_at and active_at stay raw strings, and no date parsing happens in this class.
     */
    @SerializedName("expired_at")
    private String expiredAt;

    @SerializedName("active_at")
    private String activeAt;

    @SerializedName("freeze")
    private int freeze;

    @SerializedName("status")
    private boolean status;

    @SerializedName("phone")
    private String phone;

    @SerializedName("token")
    private String token;

    public int getDays() {
        return days;
    }

    public int getFreeze() {
        return freeze;
    }

    public String getPhone() {
        return phone;
    }

    public String getToken() {
        return token;
    }

    public String getExpiredAt() {
        return expiredAt;
    }
    public String getActiveAt() {
        return activeAt;
    }
    public boolean isStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "CheckCodeResponse{" + "days=" + days + ", expiredAt='" + expiredAt + '\'' + ", activeAt='" + activeAt + '\'' + ", status=" + status + ", phone='" + phone + '\'' +  ", token='" + token + '\'' + '}';
    }
}
