package com.ixnotec.demo.http.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named time markers of one transaction, in milliseconds since the epoch.
 */
public class LatencyMonitor {

    private final Map<String, Long> markers = new ConcurrentHashMap<>();

    public void setMarker(String name) {
        markers.put(name, System.currentTimeMillis());
    }

    /**
     * @return the marker's time, or -1 while it is not set
     */
    public long getMarker(String name) {
        return markers.getOrDefault(name, -1L);
    }

    public void reset() {
        markers.clear();
    }

    public void stop() {
        setMarker("stop");
    }

    /**
     * @return the seconds from one marker to the other
     */
    public float calculateDistanceBetweenMarkers(String from, String to) {
        return (getMarker(to) - getMarker(from)) / 1000f;
    }
}
