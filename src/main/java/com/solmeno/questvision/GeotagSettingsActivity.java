package com.solmeno.questvision;

import android.app.Activity;

public final class GeotagSettingsActivity extends Activity {
}
