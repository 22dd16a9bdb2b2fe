// Replacement for the install-referrer client library's listener, which can't be had here.
package com.android.installreferrer.api;

/** Told how InstallReferrerClient.startConnection went, and of a later disconnection. */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
