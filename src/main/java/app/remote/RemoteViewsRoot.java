package app.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RemoteViewsRoot extends A0.r_2 {
    public final int rootId;
    public A0.v_2 modifier;

    public RemoteViewsRoot(int i) {
        super(i, false, 2, null);
        this.rootId = i;
        // Starts as A0.v_2.a and changes only through c.
        this.modifier = A0.v_2.a;
    }

    // Copies the root together with a copy of each child.
    @Override
    public A0.p_2 a() {
        // The copy shares this root's rootId and modifier reference. Each child's a() result is
        // appended to copy.e() in the order the children are iterated.
        RemoteViewsRoot copy = new RemoteViewsRoot(this.rootId);
        copy.c(b());
        List list = copy.e();
        Iterable iterable = e();
        Collection collection = new ArrayList<>(u9.u_2.s(iterable, 10));
        for (A0.p_2 child : (Iterable<A0.p_2>) iterable) {
            collection.add(child.a());
        }
        list.addAll(collection);
        return copy;
    }

    @Override
    public A0.v_2 b() {
        return this.modifier;
    }

    @Override
    public void c(A0.v_2 modifier) {
        this.modifier = modifier;
    }

    @Override
    public String toString() {
        return "RemoteViewsRoot(modifier=" + b() + ", children=[\n" + d() + "\n])";
    }
}
