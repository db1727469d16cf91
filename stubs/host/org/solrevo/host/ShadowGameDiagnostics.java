package org.solrevo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: the engine's diagnostics switches and its record queue. */
@Implements(className = "org.solrevo.android.GameDiagnostics")
public class ShadowGameDiagnostics {
    @Implementation
    protected static void nativeConfigure(boolean enabled, boolean vehicleTracing) {
        synchronized (Engine.class) {
            Engine.diagnosticsEnabled = enabled;
            Engine.vehicleTracing = vehicleTracing;
            if (!enabled) Engine.diagnosticRecords.setLength(0);
        }
    }

    /** The records gathered since the last drain, newline-separated, or null when none. */
    @Implementation
    protected static String nativeDrain() {
        synchronized (Engine.class) {
            if (Engine.diagnosticRecords.length() == 0) return null;
            String records = Engine.diagnosticRecords.toString();
            Engine.diagnosticRecords.setLength(0);
            return records;
        }
    }
}
