package app.remote;

import androidx.glance.GlanceModifier;

public abstract class ModifierFilterKt {
    public static boolean acceptsModifierLambda(GlanceModifier.Element it) {
        return acceptsElement(it);
    }

    // No element is accepted.
    public static final boolean acceptsElement(GlanceModifier.Element element) {
        return false;
    }

    public static final boolean acceptsModifier(GlanceModifier m) {
        // The result depends only on what m.all does with a predicate that always returns false.
        return m.all(element -> acceptsModifierLambda(element));
    }
}
