package app.remote;

public abstract class ModifierFilterKt {
    public static boolean acceptsModifierLambda(A0.v_2.b_2 it) {
        return acceptsElement(it);
    }

    // No element is accepted.
    public static final boolean acceptsElement(A0.v_2.b_2 element) {
        return false;
    }

    public static final boolean acceptsModifier(A0.v_2 m) {
        // The result depends only on what m.b does with a predicate that always returns false.
        return m.b(element -> acceptsModifierLambda((A0.v_2.b_2) element));
    }
}
