/* Stand-in for ARCore's com.google.ar.core.ArCoreApk (not served): on the simulated device Google Play Services for AR is already installed. */
package com.google.ar.core;

import android.app.Activity;

import com.google.ar.core.exceptions.UnavailableException;

public class ArCoreApk {
    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    public static ArCoreApk getInstance() { return new ArCoreApk(); }

    /** Nothing to install here, so never asks the user. */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) throws UnavailableException {
        return InstallStatus.INSTALLED;
    }
}
