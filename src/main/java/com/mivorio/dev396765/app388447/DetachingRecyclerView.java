/*
 * A RecyclerView that drops its adapter when it leaves the window; the constructors only forward
 * to the superclass, so it works from code or from layout inflation.
 */
package com.mivorio.dev396765.app388447;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A null adapter with true unhooks the old adapter and removes and recycles the current
        // item views.
        swapAdapter(null, true);
    }
}
