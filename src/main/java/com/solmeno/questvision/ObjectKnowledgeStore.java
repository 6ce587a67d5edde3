package com.solmeno.questvision;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;

final class ObjectKnowledgeStore {
    ObjectKnowledgeStore(Context context, boolean flag) { }

    void applyCanonicalContext(String siteId, String siteName, String roomId, String roomName,
                               String floorId) { }

    void recordObservation(DetectionItem item, String verdict, String userLabel) throws IOException { }

    int observationCount() { return 0; }

    void writeMetadataSyncZip(OutputStream output) throws Exception { }
}
