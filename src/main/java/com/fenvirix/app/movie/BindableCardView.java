package com.fenvirix.app.movie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.leanback.widget.BaseCardView;

/**
 * Leanback card view that inflates a layout chosen from the screen size
 * and the device type, and binds its content from a model through
 * {@link #bind(Object)}. This abstract class provides three different
 * BindableCardView constructors
 */
public abstract class BindableCardView<T> extends BaseCardView {
    BindableCardView(Context context, int screenLayout, boolean mDirectToTv) {
        super(context);
        initLayout(screenLayout, mDirectToTv);
    }

    BindableCardView(Context context, AttributeSet attributeSet, int screenLayout, boolean mDirectToTv) {
        super(context, attributeSet);
        initLayout(screenLayout, mDirectToTv);
    }

    BindableCardView(Context context, AttributeSet attributeSet, int styleResId,
                     int screenLayout, boolean mDirectToTv) {
        super(context, attributeSet, styleResId);
        initLayout(screenLayout, mDirectToTv);
    }

    /**
     * Every constructor calls this before the subclass constructor body runs. getLayoutResource
     * therefore must not depend on subclass fields.
     */
    private void initLayout(int screenLayout, boolean mDirectToTv) {
        // Being focusable in both modes lets both the D-pad and touch select the card.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The layout is inflated with this view as its root, so bind can reach the children
        // through findViewById.
        LayoutInflater.from(getContext()).inflate(getLayoutResource(screenLayout, mDirectToTv), this);
    }

    /**
     * Bind using a model
     * @param data: the model
     */
    protected abstract void bind(T data);

    /**
     * Prepare and return the layout's resource identifier based on screenLayout and on the current device
     * @param screenLayout: Configuration.SCREENLAYOUT_SIZE_* attribute
     * @param mDirectToTv: true if on a TV device
     * @return the card view layout resource identifier
     */
    protected abstract int getLayoutResource(int screenLayout, boolean mDirectToTv);
}
