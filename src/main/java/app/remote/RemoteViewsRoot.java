package app.remote;

import androidx.glance.Emittable;
import androidx.glance.EmittableWithChildren;
import androidx.glance.GlanceModifier;

public final class RemoteViewsRoot extends EmittableWithChildren {
    public final int maxDepth;
    public GlanceModifier modifier;

    public RemoteViewsRoot(int maxDepth) {
        super(maxDepth, false);
        this.maxDepth = maxDepth;
        // Starts as GlanceModifier.Companion and changes only through setModifier.
        this.modifier = GlanceModifier.Companion;
    }

    // Copies the root together with a copy of each child.
    @Override
    public Emittable copy() {
        // The copy shares this root's maxDepth and modifier reference. Each child's copy() result is
        // appended to copy.getChildren() in the order the children are iterated.
        RemoteViewsRoot copy = new RemoteViewsRoot(this.maxDepth);
        copy.setModifier(getModifier());
        for (Emittable child : getChildren()) {
            copy.getChildren().add(child.copy());
        }
        return copy;
    }

    @Override
    public GlanceModifier getModifier() {
        return this.modifier;
    }

    @Override
    public void setModifier(GlanceModifier modifier) {
        this.modifier = modifier;
    }

    @Override
    public String toString() {
        return "RemoteViewsRoot(modifier=" + getModifier() + ", children=[\n" + childrenToString() + "\n])";
    }
}
