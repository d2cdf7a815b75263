/*
 * Holds an authentication reply that Gson builds from JSON, where the keys RemainingDays and Mac
 * map to the two fields through their SerializedName annotations.
 */
package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    @SerializedName("RemainingDays")
    private int remainingDays;
    @SerializedName("Mac")
    private boolean mac;

    /**
     * Gson can use this no-argument constructor before it sets the fields.
     */
    public AuthResponse() {
    }

    public void setRemainingDays(int remainingDays) {
        this.remainingDays = remainingDays;
    }

    public int getRemainingDays() {
        return this.remainingDays;
    }

    public void setMac(boolean mac) {
        this.mac = mac;
    }

    public boolean isMac() {
        return this.mac;
    }

    public String toString() {
        return "AuthResponse{remainingDays = '" + this.remainingDays + '\'' + ",mac = '" + this.mac + '\'' + "}";
    }
}
