/*
 * A RecyclerView subclass that only supplies the code and XML constructors, the code one passing
 * null attributes to the other.
 */
package com.obbetix.infot.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The player's playback list (activity_player's rv_content).
 */
public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        this(context, null);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
