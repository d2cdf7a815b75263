package com.fenvirix.app.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.VerticalGridPresenter;

/**
 * A vertical grid page for a BrowseFragment header. Subclasses set the presenter, adapter and
 * click listener in onCreate, before the view exists; they are applied when the grid is built.
 */
public class BaseGridFragment extends Fragment implements BrowseFragment.MainFragmentAdapterProvider {

    // Created with the fragment, so the browse fragment can set its host before onCreate.
    private final BrowseFragment.MainFragmentAdapter<BaseGridFragment> mainFragmentAdapter =
            new BrowseFragment.MainFragmentAdapter<>(this);
    private VerticalGridPresenter gridPresenter;
    private ObjectAdapter adapter;
    private OnItemViewClickedListener onItemViewClickedListener;

    @Override
    public BrowseFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    public void setGridPresenter(VerticalGridPresenter gridPresenter) {
        this.gridPresenter = gridPresenter;
    }

    public void setAdapter(ObjectAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        this.onItemViewClickedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridPresenter.setOnItemViewClickedListener(onItemViewClickedListener);
        VerticalGridPresenter.ViewHolder gridViewHolder = gridPresenter.onCreateViewHolder(container);
        gridPresenter.onBindViewHolder(gridViewHolder, adapter);
        return gridViewHolder.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The browse fragment shows the page only after it hears the view exists.
        mainFragmentAdapter.getFragmentHost().notifyViewCreated(mainFragmentAdapter);
    }
}
