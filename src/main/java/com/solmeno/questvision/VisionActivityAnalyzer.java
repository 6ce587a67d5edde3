package com.solmeno.questvision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Follows tracks over the analysed frames and emits, once per track, a "dwell" event when it stays
 * in view long and a "movement" event when it moves across the frame.
 */
public final class VisionActivityAnalyzer {
    static final long DWELL_MS = 5_000L;
    /** Share of the frame width the box centre must travel to count as movement. */
    static final float MOVEMENT_SHARE = 0.35f;
    /** Below this score an event needs a physical check. */
    static final float VERIFY_BELOW = 0.6f;
    /** A track unseen this long is forgotten. */
    private static final long LOST_MS = 2_000L;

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

    private static final class Track {
        long firstSeenMs;
        long lastSeenMs;
        float startX;
        boolean dwellSent;
        boolean movementSent;
    }

    private final Map<Integer, Track> tracks = new HashMap<>();

    /** Items without a tracking id (negative) are not followed. */
    public List<Event> update(List<DetectionItem> items, int frameWidth, long nowMs) {
        List<Event> events = new ArrayList<>();
        for (DetectionItem item : items) {
            if (item.trackId < 0) continue;
            Track track = tracks.get(item.trackId);
            if (track == null) {
                track = new Track();
                track.firstSeenMs = nowMs;
                track.startX = item.box.centerX();
                tracks.put(item.trackId, track);
            }
            track.lastSeenMs = nowMs;
            float travel = item.box.centerX() - track.startX;
            if (!track.movementSent && Math.abs(travel) >= MOVEMENT_SHARE * frameWidth) {
                track.movementSent = true;
                events.add(event("movement", travel > 0 ? "right" : "left", item, track, nowMs));
            }
            if (!track.dwellSent && nowMs - track.firstSeenMs >= DWELL_MS) {
                track.dwellSent = true;
                events.add(event("dwell", null, item, track, nowMs));
            }
        }
        for (Iterator<Track> it = tracks.values().iterator(); it.hasNext();) {
            if (nowMs - it.next().lastSeenMs > LOST_MS) it.remove();
        }
        return events;
    }

    private static Event event(String type, String direction, DetectionItem item, Track track,
                               long nowMs) {
        Event event = new Event();
        event.type = type;
        event.occurredAtMs = nowMs;
        event.trackId = item.trackId;
        event.label = item.rawLabel;
        event.direction = direction;
        event.durationMs = nowMs - track.firstSeenMs;
        event.confidence = item.score;
        event.requiresPhysicalVerification = item.score < VERIFY_BELOW;
        event.item = item;
        return event;
    }
}
