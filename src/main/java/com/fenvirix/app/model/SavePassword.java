package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body (and reply) that saves the parental PIN for this device's MAC address.
 */
public class SavePassword {
    @SerializedName("mac")
    private String mac;

    @SerializedName("password")
    private String password;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
