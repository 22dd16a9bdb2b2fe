// Replacement for the install-referrer client library's InstallReferrerClient, which can't be had
// here: it binds the store's referrer service and asks it for this app's referrer details.
package com.android.installreferrer.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class InstallReferrerClient {
    private static final String SERVICE_ACTION_NAME = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private static final String SERVICE_PACKAGE_NAME = "com.android.vending";
    private static final String SERVICE_NAME = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";

    /** Codes given to InstallReferrerStateListener.onInstallReferrerSetupFinished. */
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    private final Context context;
    private IGetInstallReferrerService service;
    private ServiceConnection connection;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Binds the store's referrer service; the outcome reaches the listener. */
    public void startConnection(final InstallReferrerStateListener listener) {
        Intent intent = new Intent(SERVICE_ACTION_NAME);
        intent.setComponent(new ComponentName(SERVICE_PACKAGE_NAME, SERVICE_NAME));
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder == null) {
                    listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
                    return;
                }
                service = IGetInstallReferrerService.Stub.asInterface(binder);
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                listener.onInstallReferrerServiceDisconnected();
            }
        };
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
            }
        } catch (SecurityException e) {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.DEVELOPER_ERROR);
        }
    }

    /** Unbinds the store's referrer service; its listener hears nothing more. */
    public void endConnection() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
    }

    /** Asks the store for this app's referrer details, sending the domain as domain_name. */
    public ReferrerDetails getInstallReferrer(String domain) throws RemoteException {
        // Calling before a connection throws RemoteException in this stub; the library's client
        // throws IllegalStateException when it is not ready.
        if (service == null) {
            throw new RemoteException("Not connected to the referrer service.");
        }
        Bundle request = new Bundle();
        request.putString("package_name", context.getPackageName());
        // The domain argument and its domain_name entry belong to this stub; the library's
        // getInstallReferrer takes no argument.
        request.putString("domain_name", domain);
        return new ReferrerDetails(service.getInstallReferrer(request));
    }
}
