/*
 * Contract for an adapter that reorders items by moving them between positions or dismisses them.
 */
package com.sec.android.mimage.gear360editor.ui.effectmanager.helper;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
