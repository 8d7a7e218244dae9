package com.velnenor.android.hostapp.sbh56.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.android.hostapp.sbh56.SBH56Application;

/**
 * {@link BaseSimpleViewHolder} provides the view in {@link android.support.v7.widget.RecyclerView}
 * which is based on <b>ViewHolder</b> pattern.
 * @param <TItem> The type of data-element that is used to fill in the item.
 */
public abstract class BaseSimpleViewHolder<TItem> extends RecyclerView.ViewHolder {

    protected Context mContext;

    /**
     * Constructor
     * @param itemView the view of item.
     */
    public BaseSimpleViewHolder(View itemView) {
        super(itemView);
        // Uses the application context rather than the itemView's, so a holder never keeps an
        // Activity alive. Resources are not themed by the Activity.
        mContext = SBH56Application.getInstance().getApplicationContext();
    }

    /**
     * Convert data into view.
     * @param item the data-element that is used to fill in the item.
     */
    public abstract void bind(TItem item);


}
