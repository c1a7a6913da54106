/*
 * Callback for a view holder that starts a drag or asks for its own deletion.
 */
package com.sec.android.mimage.gear360editor.ui.effectmanager.helper;

import android.support.v7.widget.RecyclerView;

public interface OnStartViewDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
    void onDelete(RecyclerView.ViewHolder viewHolder);

}
