/*
 * Drives MainActivity under Robolectric against a fake store service that is registered on, or
 * withheld from, the shadow application, and checks the screen's text afterwards. Each test
 * arranges the store first, then launches the activity, because setup already starts the library
 * connection. Buttons are tapped through `tap`, which runs the queued main-looper work and then
 * reads every non-button text field by its resource id. Assertions cover the log line and the api_
 * or lib_ column of referrer fields.
 */
package com.test.app.testinstallreferrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ShadowApplication device;

    @Before
    public void setUp() {
        // The expected pretty times below are UTC clock readings, so pinning the default zone
        // keeps them the same on any machine that runs the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The shadow lets each test register a store binder for the STORE component, make that
        // component unbindable, or make bindService throw.
        device = shadowOf(RuntimeEnvironment.getApplication());
    }

    /** A store on the device holding a full referrer for this app. */
    private void putStore() {
        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=test");
        details.putLong("referrer_click_timestamp_seconds", 1600000000L);
        details.putLong("install_begin_timestamp_seconds", 1600000100L);
        details.putLong("referrer_click_timestamp_server_seconds", 1600000001L);
        details.putLong("install_begin_timestamp_server_seconds", 0L);
        details.putString("install_version", "1.2");
        details.putBoolean("google_play_preregistration", true);
        details.putByteArray("install_referrer_attestation_token", new byte[] {12, -3});
        // This must run before launch(), since the activity binds the store during setup and would
        // otherwise find nothing registered.
        Start.putStore(details);
    }

    private static MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so the library
        // connection attempt has already been made when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Map<String, String> tap(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        // Idling runs whatever the click posted to the main thread, so the fields read next hold
        // the click's outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return fields(activity);
    }

    private static Map<String, String> fields(MainActivity activity) {
        // The LinkedHashMap keeps layout order; the map holds one entry per text field id,
        // including test_log.
        return Start.fields(activity.findViewById(android.R.id.content), new LinkedHashMap<>());
    }

    /**
     * The column is "api_" or "lib_", and each of the 12 keys checked here is prefixed with it.
     */
    private static void assertReferrerShown(Map<String, String> fields, String column) {
        assertEquals("utm_source=test", fields.get(column + "url"));
        assertEquals("1600000000", fields.get(column + "click_time"));
        // 1600000000 s after the epoch is 2020-09-13 12:26:40 UTC; the install time is 100 s
        // later, so it reads 12:28:20.
        assertEquals("2020-09-13 12:26:40", fields.get(column + "click_time_pretty"));
        assertEquals("1600000100", fields.get(column + "install_time"));
        assertEquals("2020-09-13 12:28:20", fields.get(column + "install_time_pretty"));
        assertEquals("1600000001", fields.get(column + "click_server_time"));
        assertEquals("2020-09-13 12:26:41", fields.get(column + "click_server_time_pretty"));
        assertEquals("0", fields.get(column + "install_server_time"));
        // A zero timestamp still shows "0", but its pretty form is left blank rather than
        // formatted as 1970-01-01.
        assertEquals("", fields.get(column + "install_server_time_pretty"));
        assertEquals("1.2", fields.get(column + "install_version"));
        assertEquals("true", fields.get(column + "preregistration_boolean"));
        assertEquals("[12, -3]", fields.get(column + "attestation_token"));
    }

    @Test
    public void apiButtonShowsTheStoresReferrer() {
        putStore();
        Map<String, String> fields = tap(launch(), R.id.btn_api);
        assertEquals(MainActivity.MSG_API_GET_SUCCESS, fields.get("test_log"));
        assertReferrerShown(fields, "api_");
    }

    @Test
    public void apiButtonErrorPaths() {
        // Nothing registered: the bind connects a null binder, so no service is there to call.
        assertEquals(MainActivity.MSG_API_SERVICE_NOT_CONNECTED, tap(launch(), R.id.btn_api).get("test_log"));

        // Each launch() builds a new activity that binds again, so a registration replaces the
        // previous store from the next launch on; this binder fails every call with
        // RemoteException.
        device.setComponentNameAndServiceForBindService(Start.STORE, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle getInstallReferrer(Bundle request) throws RemoteException {
                throw new RemoteException();
            }
        });
        assertEquals(MainActivity.MSG_API_GET_FAILED, tap(launch(), R.id.btn_api).get("test_log"));

        // A store holding nothing for this app answers without the keys.
        device.setComponentNameAndServiceForBindService(Start.STORE, new GetInstallReferrerService());
        Map<String, String> fields = tap(launch(), R.id.btn_api);
        assertEquals(MainActivity.MSG_API_GET_SUCCESS, fields.get("test_log"));
        // With no keys in the answer, the fields show the Bundle defaults: null text appears as
        // "", a missing long as 0 with a blank pretty form, false, and a null token as "null".
        assertEquals("", fields.get("api_url"));
        assertEquals("0", fields.get("api_click_time"));
        assertEquals("", fields.get("api_click_time_pretty"));
        assertEquals("false", fields.get("api_preregistration_boolean"));
        assertEquals("null", fields.get("api_attestation_token"));
    }

    @Test
    public void startWithTheStoreConnectsTheLibrary() {
        putStore();
        assertEquals(MainActivity.MSG_LIBRARY_CONNECT_SUCCESS,
                fields(launch()).get("test_log"));
    }

    @Test
    public void libraryButtonShowsTheStoresReferrer() {
        putStore();
        Map<String, String> fields = tap(launch(), R.id.btn_library);
        assertEquals(MainActivity.MSG_LIBRARY_CALL_SUCCESS, fields.get("test_log"));
        assertReferrerShown(fields, "lib_");
    }

    @Test
    public void librarySetupFailuresAndDisconnection() {
        // A null binder: connected, with no service behind it; the Library button then fails.
        MainActivity activity = launch();
        // Setup reports FEATURE_NOT_SUPPORTED, and the client keeps no service, so a later Library
        // call has nothing to call.
        assertEquals(MainActivity.MSG_LIBRARY_CONNECT_FAILED_NOT_SUPPORTED, fields(activity).get("test_log"));
        assertEquals(MainActivity.MSG_LIBRARY_CALL_FAILED, tap(activity, R.id.btn_library).get("test_log"));

        putStore();
        activity = launch();
        // Calling onServiceDisconnected on every bound connection stands in for the store
        // dropping; after that, both buttons report failure.
        for (ServiceConnection connection : device.getBoundServiceConnections()) {
            connection.onServiceDisconnected(Start.STORE);
        }
        assertEquals(MainActivity.MSG_LIBRARY_DISCONNECT, fields(activity).get("test_log"));
        assertEquals(MainActivity.MSG_API_SERVICE_NOT_CONNECTED, tap(activity, R.id.btn_api).get("test_log"));
        assertEquals(MainActivity.MSG_LIBRARY_CALL_FAILED, tap(activity, R.id.btn_library).get("test_log"));

        // An unbindable component makes bindService return false, which the client reports as
        // SERVICE_UNAVAILABLE.
        device.declareComponentUnbindable(Start.STORE);
        assertEquals(MainActivity.MSG_LIBRARY_CONNECT_FAILED_SERVICE_UNAVAILABLE, fields(launch()).get("test_log"));

        // A SecurityException from bindService is caught by the client and reported as
        // DEVELOPER_ERROR.
        device.setThrowInBindService(new SecurityException());
        assertEquals(MainActivity.MSG_LIBRARY_CONNECT_FAILED_DEVELOPOR_ERROR, fields(launch()).get("test_log"));
    }

    @Test
    public void clearBlanksEveryFieldAndThePreferences() {
        putStore();
        MainActivity activity = launch();
        // A saved preference is planted before Clear so the test can prove Clear removes it.
        activity.getSharedPreferences(MainActivity.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().putString("install_referrer", "utm_source=test").commit();
        tap(activity, R.id.btn_api);
        tap(activity, R.id.btn_library);
        Map<String, String> fields = tap(activity, R.id.btn_clear);
        assertEquals("Results Cleared.", fields.remove("test_log"));
        // The 24 entries are 2 columns of the 12 referrer fields that assertReferrerShown checks;
        // test_log has already been removed.
        assertEquals(24, fields.size());
        for (Map.Entry<String, String> field : fields.entrySet()) {
            assertEquals(field.getKey(), "", field.getValue());
        }
        assertTrue(activity.getSharedPreferences(MainActivity.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getAll().isEmpty());
    }
}
