package com.fenvirix.app.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.leanback.widget.BaseCardView;

/**
 * This is a base class for all custom bindable card views. It uses the passed in TV flag and screen type
 * to determine which layout to use and delegates the content update of the card view to its descendants.
 *
 * @param <T> the data type to bind to this card view
 */
public abstract class BindableCardView<T> extends BaseCardView {

    /**
     * Every constructor inflates the layout at once. getLayoutResource therefore runs before
     * subclass fields are assigned, so it may use only its arguments.
     */
    BindableCardView(Context context, boolean TvSdk, int screenType) {
        super(context);
        initLayout(TvSdk, screenType);
    }

    BindableCardView(Context context, AttributeSet attrs, boolean TvSdk, int screenType) {
        super(context, attrs);
        initLayout(TvSdk, screenType);
    }

    BindableCardView(Context context, AttributeSet attrs, int defStyleAttr, boolean TvSdk, int screenType) {
        super(context, attrs, defStyleAttr);
        initLayout(TvSdk, screenType);
    }

    private void initLayout(boolean TvSdk, int screenType) {
        // The card can take focus both from D-pad navigation and from touch.
        setFocusable(true);
        setFocusableInTouchMode(true);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // The chosen layout is attached as children of this card.
        inflater.inflate(getLayoutResource(TvSdk, screenType), this);
    }

    /**
     * This method will be called after the descendant card view has inflated the suitable layout.
     * Any view inflation and view customization should be done in this method.
     *
     * @param data data object for the card
     */
    protected abstract void bind(T data);

    /**
     * Return the layout resource id suitable for this card view type.
     *
     * @return layout resource id
     */
    protected abstract int getLayoutResource(boolean TvSdk, int screenType);
}
