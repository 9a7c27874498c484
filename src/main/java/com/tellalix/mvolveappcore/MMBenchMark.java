/*
 * Measures elapsed wall-clock time per named action: startTracking stores the current millisecond
 * time under the name, and stopTracking logs the difference and forgets the name.
 */
package com.tellalix.mvolveappcore;

import java.util.HashMap;

/**
 *
 * This class allows you to make perf measurements in your application by making simple calls
 *
 */
public class MMBenchMark {
    private static HashMap<String, Long> actions = new HashMap<String, Long>();

    /**
     * Starting a name that is already tracked overwrites its earlier start time.
     */
    public static void startTracking(String actionName) {
        actions.put(actionName, System.currentTimeMillis());
    }

    public static void stopTracking(String actionName) {
        stopTracking(actionName, "");
    }

    public static void stopTracking(String actionName, String toPrint) {
        // Empty or unknown names are ignored, and because the entry is removed, a second stop logs
        // nothing.
        if (!MMString.isEmpty(actionName) && actions.containsKey(actionName)) {
            Long startTime = actions.get(actionName);
            if (startTime != null) {
                MMLog.e("BenchMark", actionName + ": " + String.valueOf( System.currentTimeMillis() - startTime) + " ms   " + (toPrint == null ? "" : toPrint));
            }

            actions.remove(actionName);
        }
    }
}
