/*
 * Draws browse headers for PageRows whose header item is an IconHeaderItem: an optional icon, a
 * label that turns accent-colored on focus and white otherwise, and a view alpha that follows the
 * selection level. The unselected alpha is read from resources when a holder is created and used
 * in onSelectLevelChanged. Any item that is not such a PageRow throws ClassCastException in bind.
 */
package com.fenvirix.app.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;

import com.fenvirix.app.R;

public class IconHeaderItemPresenter extends RowHeaderPresenter {
    private float mUnselectedAlpha;
    private static final String TAG = "IconHeaderItemPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // getFraction with base 1 returns the resource fraction as a plain float between the
        // unselected and full alpha.
        mUnselectedAlpha = viewGroup.getResources().getFraction(
                R.fraction.lb_browse_header_unselect_alpha, 1, 1);
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's XML layout parameters are not applied.
        View view = inflater.inflate(R.layout.icon_header_item, null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        PageRow row = (PageRow) item;
        IconHeaderItem headerItem = (IconHeaderItem) row.getHeaderItem();

        final View rootView = viewHolder.view;
        ImageView badgeImage = rootView.findViewById(R.id.header_icon);
        int iconResId = headerItem.getIconResId();
        // -1 means no icon; INVISIBLE rather than GONE keeps the icon's space, so labels stay
        // aligned.
        if (iconResId != -1) {
            Drawable drawable = rootView.getContext().getResources().getDrawable(iconResId);
            badgeImage.setImageDrawable(drawable);
            badgeImage.setVisibility(View.VISIBLE);
        } else {
            badgeImage.setVisibility(View.INVISIBLE);
        }

        final TextView label = rootView.findViewById(R.id.header_label);
        label.setText(headerItem.getName());
        // Each bind replaces the view's focus listener, so the label color follows the latest
        // bound item.
        rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus == true) {
                    label.setTextColor(rootView.getContext().getResources().getColor(R.color.colorAccent));
                } else {
                    label.setTextColor(rootView.getContext().getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * Does nothing, so the focus listener stays on the view until the next bind replaces it.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {}

    @Override
    protected void onSelectLevelChanged(ViewHolder rvh) {
        // With an unselected alpha of 0.5, level 0 gives 0.5, level 0.5 gives 0.5 + 0.5 × 0.5 =
        // 0.75, and level 1 gives 1.0.
        rvh.view.setAlpha(mUnselectedAlpha + rvh.getSelectLevel() *
                (1.0f - mUnselectedAlpha));
    }
}
