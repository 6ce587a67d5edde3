package com.solmeno.questvision;

import android.content.Context;

final class ComponentSelfTest {
    private ComponentSelfTest() { }

    static String run(Context context) {
        return "";
    }
}
