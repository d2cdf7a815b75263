/*
 * Renders leanback row headers as the base presenter does, but sets every header's text to red
 * once, when its view holder is created.
 */
package com.fenvirix.app.base;

import android.graphics.Color;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;

public class CustomPageRowPresenter extends RowHeaderPresenter {
    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        Presenter.ViewHolder viewHolder = super.onCreateViewHolder(parent);
        // The cast relies on the base presenter creating a RowHeaderView as the holder's view.
        RowHeaderView rowHeaderView = (RowHeaderView) viewHolder.view;
        rowHeaderView.setTextColor(Color.RED);
        return viewHolder;
    }
}
