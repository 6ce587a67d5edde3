package com.solmeno.questvision;

import java.io.File;
import java.net.URL;

final class VisionSyncProtocol {
    private VisionSyncProtocol() { }

    static String normalizeServerUrl(String raw) { return raw; }

    static URL endpoint(String serverUrl, String path) throws Exception { return new URL(serverUrl + path); }

    static String sha256(File file) throws Exception { return ""; }
}
