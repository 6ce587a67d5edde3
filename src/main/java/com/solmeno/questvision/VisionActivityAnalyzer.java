package com.solmeno.questvision;

public final class VisionActivityAnalyzer {
    public static final class Event {
        public String type;
        public long occurredAtMs;
        public int trackId;
        public String label;
        public String direction;
        public long durationMs;
        public float confidence;
        public boolean requiresPhysicalVerification;
        public DetectionItem item;
    }
}
