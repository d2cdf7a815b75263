package com.fenvirix.app.base;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ListRowView;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

import com.fenvirix.app.R;

import java.util.List;

/**
 * List row presenter that binds a PageRow's IconHeaderItem icon and name into the row view.
 */
public class IconLeanerRowPresenter extends ListRowPresenter {

    /**
     * Never assigned here, so it stays 0.
     */
    private float mUnselectedAlpha;

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {

        return super.createRowViewHolder(parent);
    }


    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item, List<Object> payloads) {
        // Needs a PageRow carrying an IconHeaderItem; any other item throws ClassCastException.
        PageRow row = (PageRow) item;
        IconHeaderItem headerItem = (IconHeaderItem) row.getHeaderItem();
        ListRowView rowView = (ListRowView) vh.view;
        // Each bind adds one more ImageView to the row's grid view.
        ImageView badgeImage = new ImageView(rowView.getContext());
        rowView.getGridView().addView(badgeImage);
        int iconResId = headerItem.getIconResId();
        if (iconResId != -1) {
            Drawable drawable = rowView.getContext().getResources().getDrawable(iconResId);
            badgeImage.setImageDrawable(drawable);
            badgeImage.setVisibility(View.VISIBLE);
        } else {
            badgeImage.setVisibility(View.INVISIBLE);
        }

        final TextView label = (TextView) rowView.findViewById(R.id.header_label);
        label.setText(headerItem.getName());
    }

    @Override
    protected void onSelectLevelChanged(RowPresenter.ViewHolder rvh) {
        super.onSelectLevelChanged(rvh);
        // With the unselected alpha at 0, the alpha equals the select level; level 0.3 gives 0.3.
        rvh.view.setAlpha(mUnselectedAlpha + rvh.getSelectLevel() *
                (1.0f - mUnselectedAlpha));
    }

}
