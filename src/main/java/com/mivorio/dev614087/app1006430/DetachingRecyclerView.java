/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so the adapter
 * stops referencing this view once it leaves the screen.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        // Passing true recycles the views already shown as well as detaching the adapter.
        swapAdapter(null, true);
    }
}
