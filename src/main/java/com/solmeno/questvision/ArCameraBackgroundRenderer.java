package com.solmeno.questvision;

import com.google.ar.core.Frame;

final class ArCameraBackgroundRenderer {
    int createOnGlThread() { return 0; }

    void draw(Frame frame) { }
}
