/* Stand-in for ARCore (not served): a plain simulated device. */
package com.google.ar.core;

import android.app.Activity;

public class ArCoreApk {
    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    public static ArCoreApk getInstance() { return new ArCoreApk(); }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws com.google.ar.core.exceptions.UnavailableException {
        return InstallStatus.INSTALLED;
    }
}
