/*
 * A RecyclerView that drops its adapter whenever it is detached from a window. Its three
 * constructors only pass through to the matching RecyclerView constructors.
 */
package com.quaritec.djremixindia2020;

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
        // Passing true also recycles the current child views while the adapter is set to null.
        swapAdapter(null, true);
    }
}
