/*
 * Exposes a Compose composition local that carries a Bundle; the getter returns the same static
 * instance.
 */
package app.remote;

import android.os.Bundle;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.SnapshotStateKt;

public abstract class RemoteDefaults {
    /**
     * Reads with no provider fall back to createDefaultState, an empty Bundle; new provided values
     * are compared using equals.
     */
    public static final ProvidableCompositionLocal<Bundle> defaultState = CompositionLocalKt.compositionLocalOf(SnapshotStateKt.structuralEqualityPolicy(), RemoteDefaults::createDefaultState);

    public static final Bundle createDefaultState() {
        return new Bundle();
    }

    public static final ProvidableCompositionLocal<Bundle> getDefaultState() {
        return defaultState;
    }
}
