// Stand-in for the app store's referrer service, which can't be had here: it holds the referrer
// details that the store keeps for each installed package and answers with those it was given.
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
    private final Map<String, Bundle> detailsByPackage = new HashMap<>();

    /** Keeps the referrer details of an installed package. */
    public void put(String packageName, Bundle details) {
        detailsByPackage.put(packageName, new Bundle(details));
    }

    /** A copy of the details of the request's package_name, or an empty Bundle for an unknown one. */
    @Override
    public Bundle getInstallReferrer(Bundle request) {
        Bundle details = detailsByPackage.get(request.getString("package_name"));
        return details == null ? new Bundle() : new Bundle(details);
    }
}
