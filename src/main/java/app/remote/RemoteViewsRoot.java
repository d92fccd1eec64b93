package app.remote;

import androidx.glance.Emittable;
import androidx.glance.EmittableWithChildren;
import androidx.glance.GlanceModifier;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RemoteViewsRoot extends EmittableWithChildren {
    public final int rootId;
    public GlanceModifier modifier;

    public RemoteViewsRoot(int i) {
        super(i, false);
        this.rootId = i;
        // Starts as GlanceModifier.Companion and changes only through setModifier.
        this.modifier = GlanceModifier.Companion;
    }

    // Copies the root together with a copy of each child.
    @Override
    public Emittable copy() {
        // The copy shares this root's rootId and modifier reference. Each child's copy() result is
        // appended to copy.getChildren() in the order the children are iterated.
        RemoteViewsRoot copy = new RemoteViewsRoot(this.rootId);
        copy.setModifier(getModifier());
        List list = copy.getChildren();
        Iterable iterable = getChildren();
        Collection collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (Emittable child : (Iterable<Emittable>) iterable) {
            collection.add(child.copy());
        }
        list.addAll(collection);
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
