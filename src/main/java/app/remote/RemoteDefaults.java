package app.remote;

import android.os.Bundle;

public abstract class RemoteDefaults {
    /**
     * Assigned once when the class initializes. The supplier returns a new, empty Bundle on every
     * call.
     */
    public static final B.m0_2 defaultState = B.w_2.d(null, RemoteDefaults::createDefaultState, 1, null);

    public static final Bundle createDefaultState() {
        return new Bundle();
    }

    public static final B.m0_2 getDefaultState() {
        return defaultState;
    }
}
