// Stand-in for net.cachapa expandablelayout's ExpandableLayout (not served): a FrameLayout that is
// shown when expanded and GONE when collapsed (expansion 0), without animation. Starts collapsed unless the
// layout sets app:el_expanded="true".
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    /** state: 0 when collapsed, 1 when (partly) expanded. */
    public interface OnExpansionUpdateListener {
        /**
         * The library passes four states: collapsed 0, collapsing 1, expanding 2 and expanded 3.
         * This stub passes only 0 or 1, so 1 here means expanded.
         */
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private float expansion;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean expanded = false;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("el_expanded".equals(attrs.getAttributeName(i))) {
                expanded = attrs.getAttributeBooleanValue(i, false);
            }
        }
        setExpansion(expanded ? 1f : 0f);
    }

    public float getExpansion() {
        return expansion;
    }

    public void setExpansion(float expansion) {
        this.expansion = expansion;
        setVisibility(expansion == 0f ? View.GONE : View.VISIBLE);
        if (listener != null) {
            listener.onExpansionUpdate(expansion, expansion == 0f ? 0 : 1);
        }
    }

    public void expand() {
        setExpansion(1f);
    }

    public void collapse() {
        setExpansion(0f);
    }

    public void toggle() {
        if (expansion > 0f) {
            collapse();
        } else {
            expand();
        }
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }
}
