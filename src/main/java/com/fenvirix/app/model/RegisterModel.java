package com.fenvirix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body (and reply) that registers the device: app version, MAC and Android version.
 */
public class RegisterModel {
    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("mac")
    private String mac;

    @SerializedName("android_version")
    private String androidVersion;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }
}
