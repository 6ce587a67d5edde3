package com.solmeno.questvision;

import android.app.Activity;

public final class MediaIntelligenceActivity extends Activity {
}
