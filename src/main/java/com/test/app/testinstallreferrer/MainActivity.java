/*
 * Shows install referrer data fetched two ways side by side: directly over a bound AIDL service in
 * package com.android.vending, and through InstallReferrerClient. onCreate looks up every result
 * view and then starts both connections. Their asynchronous callbacks report progress in the
 * shared status view, and the service callback stores the service handle. The two button handlers
 * then read the referrer, format timestamps through setPrettyTime and fill the API or library
 * column, while the clear handler empties both columns and the results preferences. onDestroy
 * unbinds the service and ends the client connection started in onCreate.
 */
package com.test.app.testinstallreferrer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
    /**
     * Keys read from the service's response Bundle; when a key is absent, the long and boolean
     * reads fall back to 0 or false and the string and byte array reads to null.
     */
    protected static final String PREF_API_URL = "install_referrer";
    protected static final String PREF_API_CLICK_TIME = "referrer_click_timestamp_seconds";
    protected static final String PREF_API_INSTALL_TIME = "install_begin_timestamp_seconds";
    protected static final String PREF_API_CLICK_SERVER_TIME = "referrer_click_timestamp_server_seconds";
    protected static final String PREF_API_INSTALL_SERVER_TIME = "install_begin_timestamp_server_seconds";
    protected static final String PREF_API_INSTALL_VERSION = "install_version";
    protected static final String PREF_API_PREREGISTRATION_BOOLEAN = "google_play_preregistration";
    protected static final String PREF_API_ATTESTATION_TOKEN = "install_referrer_attestation_token";
    /**
     * Name of the private preferences file that the clear button wipes.
     */
    protected static final String SHARED_PREFERENCE_NAME = "TestInstallReferrerResults";
    /**
     * Combined with SERVICE_PACKAGE_NAME in bind3pApiService to build an explicit component, so
     * the bind targets exactly that service rather than any handler of the action.
     */
    private static final String SERVICE_NAME = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    protected static final String MSG_API_SERVICE_CONNECTED = "Service Connected.";
    protected static final String MSG_API_SERVICE_NOT_CONNECTED = "Can not call 3P API. Service not connected.";
    protected static final String MSG_API_BIND_SUCCESS = "Bind success!";
    protected static final String MSG_API_GET_SUCCESS = "Get 3P API response success";
    protected static final String MSG_API_GET_FAILED = "Remote exception. Failed to call 3P API";
    protected static final String MSG_API_BIND_FAILED = "Failed to bind service.";
    protected static final String MSG_API_BIND_FAILD_SECURITY = "Failed to bind service. Security exception";
    protected static final String MSG_LIBRARY_CALL_SUCCESS = "Call library success.";
    protected static final String MSG_LIBRARY_CALL_FAILED = "Call library failed.";
    protected static final String MSG_LIBRARY_CONNECT_FAILED = "Library not connected.";
    protected static final String MSG_LIBRARY_CONNECT_FAILED_NOT_SUPPORTED = "Library not connected. Service feature not supported.";
    protected static final String MSG_LIBRARY_CONNECT_FAILED_SERVICE_UNAVAILABLE = "Library not connected. Service unavailable.";
    protected static final String MSG_LIBRARY_CONNECT_FAILED_DEVELOPOR_ERROR = "Library not connected. Developer error.";
    protected static final String MSG_LIBRARY_DISCONNECT = "Library disconnected.";
    protected static final String MSG_LIBRARY_CONNECT_SUCCESS = "Library connected.";
    protected static final String MSG_BROADCAST_UPDATED = "Updated value from broadcast.";
    /**
     * Sent as domain_name in the direct call's parameters and passed to the library call, so both
     * columns query the same domain.
     */
    private static final String DOMAIN_NAME = "doubleclick.net";
    private static final String SERVICE_ACTION_NAME = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private static final String SERVICE_PACKAGE_NAME = "com.android.vending";
    /**
     * Assigned only in onCreate and never cleared, so it holds the most recently created activity
     * and is null before the first onCreate.
     */
    private static MainActivity instance;
    protected InstallReferrerClient referrerClient;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the API button checks it
     * before calling.
     */
    protected IGetInstallReferrerService installReferrerService;
    /**
     * Reused across clicks: each click overwrites the same two keys rather than building a new
     * Bundle.
     */
    protected Bundle params = new Bundle();
    private TextView textViewStatus;
    private TextView textViewApiUrl;
    private TextView textViewApiClickTime;
    private TextView textViewApiInstallTime;
    private TextView textViewApiClickTimePretty;
    private TextView textViewApiInstallTimePretty;
    private TextView textViewApiClickServerTime;
    private TextView textViewApiInstallServerTime;
    private TextView textViewApiClickServerTimePretty;
    private TextView textViewApiInstallServerTimePretty;
    private TextView textViewApiInstallVersion;
    private TextView textViewLibraryUrl;
    private TextView textViewLibraryClickTime;
    private TextView textViewLibraryInstallTime;
    private TextView textViewLibraryClickTimePretty;
    private TextView textViewLibraryInstallTimePretty;
    private TextView textViewLibraryClickServerTime;
    private TextView textViewLibraryInstallServerTime;
    private TextView textViewLibraryClickServerTimePretty;
    private TextView textViewLibraryInstallServerTimePretty;
    private TextView textViewLibraryInstallVersion;
    private TextView textViewLibraryPreregistrationBoolean;
    private TextView textViewApiPreregistrationBoolean;
    private TextView textViewLibraryAttestationToken;
    private TextView textViewApiAttestationToken;

    /**
     * Callbacks arrive on the main thread after bindService returns, so the status first shows the
     * bind result and later the connected message.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw binder into the typed interface that
            // onClickInstallReferrerBtn calls.
            installReferrerService = IGetInstallReferrerService.Stub.asInterface(service);
            textViewStatus.setText(MSG_API_SERVICE_CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the handle makes later clicks report MSG_API_SERVICE_NOT_CONNECTED instead
            // of calling into a dead binder; the binding itself stays, so the system may reconnect
            // and call onServiceConnected again.
            installReferrerService = null;

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, otherwise every lookup below returns null.
        setContentView(R.layout.activity_main);
        instance = this;
        textViewStatus = findViewById(R.id.test_log);
        textViewApiUrl = findViewById(R.id.api_url);
        textViewApiClickTime = findViewById(R.id.api_click_time);
        textViewApiInstallTime = findViewById(R.id.api_install_time);
        textViewApiClickServerTime = findViewById(R.id.api_click_server_time);
        textViewApiInstallServerTime = findViewById(R.id.api_install_server_time);
        textViewApiInstallTimePretty = findViewById(R.id.api_install_time_pretty);
        textViewApiClickTimePretty = findViewById(R.id.api_click_time_pretty);
        textViewApiInstallServerTimePretty = findViewById(R.id.api_install_server_time_pretty);
        textViewApiClickServerTimePretty = findViewById(R.id.api_click_server_time_pretty);
        textViewApiInstallVersion = findViewById(R.id.api_install_version);
        textViewApiPreregistrationBoolean = findViewById(R.id.api_preregistration_boolean);
        textViewApiAttestationToken = findViewById(R.id.api_attestation_token);

        textViewLibraryUrl = findViewById(R.id.lib_url);
        textViewLibraryClickTime = findViewById(R.id.lib_click_time);
        textViewLibraryClickTimePretty = findViewById(R.id.lib_click_time_pretty);
        textViewLibraryClickServerTime = findViewById(R.id.lib_click_server_time);
        textViewLibraryClickServerTimePretty = findViewById(R.id.lib_click_server_time_pretty);
        textViewLibraryInstallTime = findViewById(R.id.lib_install_time);
        textViewLibraryInstallTimePretty = findViewById(R.id.lib_install_time_pretty);
        textViewLibraryInstallServerTime = findViewById(R.id.lib_install_server_time);
        textViewLibraryInstallServerTimePretty = findViewById(R.id.lib_install_server_time_pretty);
        textViewLibraryInstallVersion = findViewById(R.id.lib_install_version);
        textViewLibraryPreregistrationBoolean = findViewById(R.id.lib_preregistration_boolean);
        textViewLibraryAttestationToken = findViewById(R.id.lib_attestation_token);
        // Both connections start only after all views are found, because their callbacks write to
        // textViewStatus.
        bind3pApiService();
        establishConnectionThroughLibrary();
    }

    @Override
    protected void onDestroy() {
        // Both connections started in onCreate end here, so a recreated activity binds afresh.
        unbindService(serviceConnection);
        // endConnection releases the library's own connection; referrerClient is non-null here
        // because onCreate assigns it before any destroy.
        referrerClient.endConnection();
        super.onDestroy();
    }

    private void bind3pApiService() {
        Intent intent = new Intent(SERVICE_ACTION_NAME);
        intent.setComponent(new ComponentName(SERVICE_PACKAGE_NAME, SERVICE_NAME));
        boolean isBindSuccess;
        try {
            // BIND_AUTO_CREATE starts the remote service if needed; a false return means no
            // matching service could be bound, and a SecurityException means the caller may not
            // bind it.
            isBindSuccess = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            if (isBindSuccess) {
                // This status is temporary; onServiceConnected replaces it once the connection is
                // up.
                textViewStatus.setText(MSG_API_BIND_SUCCESS);
            } else {
                textViewStatus.setText(MSG_API_BIND_FAILED);
            }
        } catch (SecurityException e) {
            textViewStatus.setText(MSG_API_BIND_FAILD_SECURITY);
        }
    }

    /**
     * Returns the most recently created activity, or null if onCreate has not yet run.
     */
    static MainActivity getInstance() {
        return instance;
    }

    public void onClickInstallReferrerBtn(final View view) {
        // Identifies the caller's own package to the service.
        params.putString("package_name", getApplicationContext().getPackageName());
        params.putString("domain_name", DOMAIN_NAME);
        try {
            if (installReferrerService == null) {
                // Nothing is thrown when unbound; the button only reports it and keeps the
                // previously shown values.
                textViewStatus.setText(MSG_API_SERVICE_NOT_CONNECTED);
            } else {
                // Synchronous binder call on the UI thread; if it throws RemoteException, no API
                // view below is updated and only the status changes.
                Bundle response = installReferrerService.getInstallReferrer(params);
                String url = response.getString(PREF_API_URL);
                // Timestamps are seconds held as longs, turned into decimal strings so
                // setPrettyTime can parse them again; a missing key shows as 0.
                String clickTime = String.valueOf(response.getLong(PREF_API_CLICK_TIME));
                String installTime = String.valueOf(response.getLong(PREF_API_INSTALL_TIME));
                String clickServerTime = String.valueOf(response.getLong(PREF_API_CLICK_SERVER_TIME));
                String installServerTime = String.valueOf(response.getLong(PREF_API_INSTALL_SERVER_TIME));
                String installVersion = response.getString(PREF_API_INSTALL_VERSION);
                String preReg = String.valueOf(response.getBoolean(PREF_API_PREREGISTRATION_BOOLEAN));
                byte[] token = response.getByteArray(PREF_API_ATTESTATION_TOKEN);
                // Arrays.toString gives a bracketed, comma-separated list of signed byte values,
                // or the text null when the token is absent.
                String attestationToken = Arrays.toString(token);

                textViewApiUrl.setText(url);
                textViewApiClickTime.setText(clickTime);
                textViewApiInstallTime.setText(installTime);
                textViewApiClickServerTime.setText(clickServerTime);
                textViewApiInstallServerTime.setText(installServerTime);
                textViewApiInstallVersion.setText(installVersion);
                textViewApiAttestationToken.setText(attestationToken);

                // Zero timestamps leave the pretty views empty, so absent times show only as 0 in
                // the raw views.
                setPrettyTime(textViewApiClickTimePretty, clickTime);
                setPrettyTime(textViewApiInstallTimePretty, installTime);
                setPrettyTime(textViewApiClickServerTimePretty, clickServerTime);
                setPrettyTime(textViewApiInstallServerTimePretty, installServerTime);

                textViewStatus.setText(MSG_API_GET_SUCCESS);
                textViewApiPreregistrationBoolean.setText(preReg);
            }
        } catch (RemoteException e) {
            textViewStatus.setText(MSG_API_GET_FAILED);
        }
    }

    /**
     * Blanks every result view in both columns, replaces the status text, then empties the
     * preferences file so no earlier results stay stored.
     */
    public void onClickClearBtn(final View view) {
        textViewStatus.setText("Results Cleared.");

        textViewApiUrl.setText("");
        textViewApiClickTime.setText("");
        textViewApiInstallTime.setText("");
        textViewApiClickTimePretty.setText("");
        textViewApiPreregistrationBoolean.setText("");
        textViewApiInstallTimePretty.setText("");
        textViewApiAttestationToken.setText("");

        textViewLibraryUrl.setText("");
        textViewLibraryClickTime.setText("");
        textViewLibraryInstallTime.setText("");
        textViewLibraryClickTimePretty.setText("");
        textViewLibraryInstallTimePretty.setText("");

        textViewApiClickServerTime.setText("");
        textViewApiClickServerTimePretty.setText("");
        textViewApiInstallServerTime.setText("");
        textViewApiInstallServerTimePretty.setText("");
        textViewApiInstallVersion.setText("");

        textViewLibraryClickServerTime.setText("");
        textViewLibraryClickServerTimePretty.setText("");
        textViewLibraryInstallServerTime.setText("");
        textViewLibraryInstallServerTimePretty.setText("");
        textViewLibraryInstallVersion.setText("");
        textViewLibraryPreregistrationBoolean.setText("");
        textViewLibraryAttestationToken.setText("");

        // Removes all keys in TestInstallReferrerResults; apply writes to disk asynchronously, so
        // the method returns without waiting.
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Converts a decimal seconds string into a local date-time string, using the device's default
     * time zone and locale.
     */
    private static void setPrettyTime(final TextView textViewPretty, final String time) {
        // Empty or zero means no timestamp was supplied, so the view is blanked instead of showing
        // the epoch start.
        if (time.isEmpty() || time.equals("0")) {
            textViewPretty.setText("");
            return;
        }

        // Seconds become milliseconds for Date: for example "90" gives 90000, which formats as 90
        // seconds after the epoch in the device's zone. Callers pass String.valueOf of a long, so
        // the parse succeeds.
        long tsLong = Long.parseLong(time, 10) * 1000;
        String prettyTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(tsLong));
        textViewPretty.setText(prettyTime);
    }


    /**
     * Relies on referrerClient created in onCreate; a RemoteException leaves all library views
     * unchanged, prints the stack trace and sets only the failure status.
     */
    public void onClickCallLibraryBtn(final View view) {
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer(DOMAIN_NAME);
            String url = response.getInstallReferrer();
            String clickTime = String.valueOf(response.getReferrerClickTimestampSeconds());
            String installTime = String.valueOf(response.getInstallBeginTimestampSeconds());
            String clickServerTime = String.valueOf(response.getReferrerClickTimestampServerSeconds());
            String installServerTime = String.valueOf(response.getInstallBeginTimestampServerSeconds());
            String installVersion = response.getInstallVersion();
            String preReg = String.valueOf(response.getGooglePlayPreregistrationParam());
            byte[] token = response.getInstallReferrerAttestationToken();
            // As in the API column, a null token prints as the text null.
            String attestationToken = Arrays.toString(token);

            textViewLibraryUrl.setText(url);
            textViewLibraryClickTime.setText(clickTime);
            textViewLibraryInstallTime.setText(installTime);
            textViewLibraryClickServerTime.setText(clickServerTime);
            textViewLibraryInstallServerTime.setText(installServerTime);
            textViewLibraryInstallVersion.setText(installVersion);

            setPrettyTime(textViewLibraryClickTimePretty, clickTime);
            setPrettyTime(textViewLibraryInstallTimePretty, installTime);
            setPrettyTime(textViewLibraryClickServerTimePretty, clickServerTime);
            setPrettyTime(textViewLibraryInstallServerTimePretty, installServerTime);
            textViewStatus.setText(MSG_LIBRARY_CALL_SUCCESS);
            textViewLibraryPreregistrationBoolean.setText(preReg);
            textViewLibraryAttestationToken.setText(attestationToken);
        } catch (RemoteException e) {
            e.printStackTrace();
            textViewStatus.setText(MSG_LIBRARY_CALL_FAILED);
        }
    }

    private void establishConnectionThroughLibrary() {
        // The client is built with this activity as context; startConnection returns at once and
        // reports the outcome later through the listener.
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Each named response code gets its own status text; any other code falls to the
                // generic not-connected message.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        textViewStatus.setText(MSG_LIBRARY_CONNECT_SUCCESS);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        textViewStatus.setText(MSG_LIBRARY_CONNECT_FAILED_DEVELOPOR_ERROR);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        textViewStatus.setText(MSG_LIBRARY_CONNECT_FAILED_SERVICE_UNAVAILABLE);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        textViewStatus.setText(MSG_LIBRARY_CONNECT_FAILED_NOT_SUPPORTED);
                        break;
                    default:
                        textViewStatus.setText(MSG_LIBRARY_CONNECT_FAILED);
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Only the status text changes; referrerClient is kept, so a later library click
                // uses the same client.
                textViewStatus.setText(MSG_LIBRARY_DISCONNECT);
            }
        });
    }

}
