// The store's referrer service interface, with the one call that this app makes.
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

interface IGetInstallReferrerService {
    Bundle getInstallReferrer(in Bundle request);
}
