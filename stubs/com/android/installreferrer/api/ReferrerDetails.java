// Replacement for the install-referrer client library's ReferrerDetails, which can't be had here.
package com.android.installreferrer.api;

import android.os.Bundle;

/** The store's answer; a missing key reads as 0, false or null. */
public class ReferrerDetails {
    private final Bundle details;

    ReferrerDetails(Bundle details) {
        this.details = details;
    }

    public String getInstallReferrer() {
        return details.getString("install_referrer");
    }

    public long getReferrerClickTimestampSeconds() {
        return details.getLong("referrer_click_timestamp_seconds");
    }

    public long getInstallBeginTimestampSeconds() {
        return details.getLong("install_begin_timestamp_seconds");
    }

    public long getReferrerClickTimestampServerSeconds() {
        return details.getLong("referrer_click_timestamp_server_seconds");
    }

    public long getInstallBeginTimestampServerSeconds() {
        return details.getLong("install_begin_timestamp_server_seconds");
    }

    public String getInstallVersion() {
        return details.getString("install_version");
    }

    public boolean getGooglePlayPreregistrationParam() {
        return details.getBoolean("google_play_preregistration");
    }

    public byte[] getInstallReferrerAttestationToken() {
        return details.getByteArray("install_referrer_attestation_token");
    }
}
