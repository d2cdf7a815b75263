package com.fenvirix.app.base;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.ListRowPresenter;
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
     * The alpha of an unselected row, read when a row view is created.
     */
    private float mUnselectedAlpha;

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        mUnselectedAlpha = parent.getResources().getFraction(
                R.fraction.lb_browse_header_unselect_alpha, 1, 1);
        return super.createRowViewHolder(parent);
    }


    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item, List<Object> payloads) {
        // Needs a PageRow carrying an IconHeaderItem; any other item throws ClassCastException.
        // A PageRow has no items, so the list row's own bind (which takes a ListRow) is not called.
        PageRow row = (PageRow) item;
        IconHeaderItem headerItem = (IconHeaderItem) row.getHeaderItem();
        // The holder's view is the row with its header (a row container when a header presenter
        // is set); the header's icon and label are found in it.
        View rowView = vh.view;
        ImageView badgeImage = rowView.findViewById(R.id.header_icon);
        int iconResId = headerItem.getIconResId();
        if (iconResId != -1) {
            Drawable drawable = rowView.getContext().getResources().getDrawable(iconResId);
            badgeImage.setImageDrawable(drawable);
            badgeImage.setVisibility(View.VISIBLE);
        } else {
            badgeImage.setVisibility(View.INVISIBLE);
        }

        final TextView label = rowView.findViewById(R.id.header_label);
        label.setText(headerItem.getName());
    }

    @Override
    protected void onSelectLevelChanged(RowPresenter.ViewHolder rvh) {
        super.onSelectLevelChanged(rvh);
        // Blends from the unselected alpha at level 0 to opaque at level 1.
        rvh.view.setAlpha(mUnselectedAlpha + rvh.getSelectLevel() *
                (1.0f - mUnselectedAlpha));
    }

}
