/*
 * RecyclerView adapter that lists effects, each row showing a name, a thumbnail, a check box for
 * the on/off state and a drag handle. Binding copies each EffectManagerItem into a row. Tapping
 * the row or its check box flips that item's state in place and refreshes the accessibility
 * descriptions. Touching the handle asks the OnStartViewDragListener to start a drag, and moves
 * then arrive through onItemMove, which reorders the list itself. notifyDataChange swaps in a new
 * list and redraws every row.
 */
package com.sec.android.mimage.gear360editor.ui.effectmanager;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.ui.effectmanager.helper.ItemTouchHelperAdapter;
import com.sec.android.mimage.gear360editor.ui.effectmanager.helper.OnStartViewDragListener;
import com.sec.android.mimage.gear360editor.ui.effectmanager.ui.SmoothCheckBox;
import com.sec.android.mimage.gear360editor.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class EffectManagerAdapter extends RecyclerView.Adapter<EffectManagerAdapter.MyViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * Stored by reference, not copied, so state toggles and reordering change the caller's list
     * directly.
     */
    private ArrayList<EffectManagerItem> mListEffect;
    private Context mContext;
    private final OnStartViewDragListener mDragStartListener;

    /**
     * Keeps the row's subviews, looked up once when the row is inflated, so binding does not
     * search the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rootView;
        public TextView effectName;
        public SmoothCheckBox cbState;
        public ImageView imgEffectThumbnail;
        public ImageView imgHandleDrag;

        public MyViewHolder(View view) {
            super(view);
            rootView = (LinearLayout) view.findViewById(R.id.effect_manager_item_root_view);
            effectName = (TextView) view.findViewById(R.id.effect_manager_item_effect_name);
            cbState = (SmoothCheckBox) view.findViewById(R.id.effect_manager_item_checkbox);
            imgEffectThumbnail = (ImageView) view.findViewById(R.id.effect_manager_item_thumbnail);
            imgHandleDrag =
                    (ImageView) view.findViewById(R.id.effect_manager_item_drag_drop_icon);
        }
    }

    public EffectManagerAdapter(Context context, ArrayList<EffectManagerItem> listEffect,
            OnStartViewDragListener dragStartListener) {
        mContext = context;
        mListEffect = listEffect;
        mDragStartListener = dragStartListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_manager_item,
                        parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Listeners are set again on every bind and capture this item and holder, so a recycled
        // row acts on the item it currently shows.
        final EffectManagerItem item = mListEffect.get(position);
        holder.effectName.setText(item.getEffectName());
        holder.imgEffectThumbnail.setImageBitmap(item.getThumbnail());
        holder.cbState.setChecked(item.getState());
        // The row and the check box both get a description built from the effect name and its
        // current state.
        holder.rootView.setContentDescription(Utils.getContentDescriptionEffectManagerButtonWithSelection(mContext, item.getEffectName(), item.getState()));
        holder.cbState.setContentDescription(Utils.getContentDescriptionEffectManagerButtonWithSelection(mContext, item.getEffectName(), item.getState()));
        holder.cbState.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the item's stored state rather than reading the box, then copies the box's
                // value back, so item and box stay equal; e.g. state false sets the box to true,
                // then the item to true.
                holder.cbState.setChecked(!item.getState(), true);
                item.setState(holder.cbState.isChecked());
                holder.rootView.setContentDescription(Utils.getContentDescriptionEffectManagerButtonWithSelection(mContext, item.getEffectName(), item.getState()));
                holder.cbState.setContentDescription(Utils.getContentDescriptionEffectManagerButtonWithSelection(mContext, item.getEffectName(), item.getState()));
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle as the check box, so a tap anywhere on the row switches the effect.
                holder.cbState.setChecked(!item.getState(), true);
                item.setState(holder.cbState.isChecked());
                holder.rootView.setContentDescription(Utils.getContentDescriptionEffectManagerButtonWithSelection(mContext, item.getEffectName(), item.getState()));
                holder.cbState.setContentDescription(Utils.getContentDescriptionEffectManagerButtonWithSelection(mContext, item.getEffectName(), item.getState()));
            }
        });
        // With TalkBack on, the handle's description adds a hint on how to drag; otherwise it is
        // only the reorder label.
        if (Utils.isTalkBackEnabled(mContext)) {
            holder.imgHandleDrag.setContentDescription(Utils.getContenDescriptionButton(mContext, mContext.getString(R.string.reorder)) + ", " + mContext.getString(R.string.double_tap_and_hold_then_drag_to_reorder));
        } else {
            holder.imgHandleDrag.setContentDescription(mContext.getString(R.string.reorder));
        }
        holder.imgHandleDrag.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag starts on finger down; returning false leaves the touch unconsumed, so
                // other handlers still get it.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
        Utils.setHovering(mContext, holder.imgHandleDrag);
    }

    @Override
    public int getItemCount() {
        return mListEffect.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves the item by swapping neighbours one step at a time, which shifts the items in
        // between by one; e.g. [a,b,c,d] moved from 1 to 3 swaps (1,2) then (2,3), giving
        // [a,c,d,b].
        if(fromPosition < toPosition) {
            for(int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mListEffect, i, i + 1);
            }
        } else {
            for(int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mListEffect, i, i - 1);
            }
        }
        // A single move notice matches the net effect of the swaps above.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Replaces the list reference and redraws every row; later toggles and moves change this new
     * list.
     */
    public void notifyDataChange(ArrayList<EffectManagerItem> listEffect) {
        mListEffect = listEffect;
        notifyDataSetChanged();
    }
}
