/*
 * Fragment that shows channel categories in a one-column grid and routes clicks to other
 * activities. It sets MainActivity.isCategoryFrg to 2 at creation, view creation and view setup,
 * moves focus to the top menu's ctvMovie, and checks and restyles that button on resume. The
 * category list arrives from outside through setCategoryList, which builds the adapter with this
 * fragment as listener, while handleError shows a failure toast. A category click opens
 * CategoryAndChannelHomeActivity and a feature click opens ChannelRadioActivity, both with the
 * same extra keys.
 */
package com.fenvirix.app.channel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.MainActivity;
import com.fenvirix.app.R;
import com.fenvirix.app.util.Util;

import java.util.List;

public class CategoryListActivity extends Fragment implements ChannelCategoryClickListener,ChannelCategoryFeatureClickListener {
    private final String TAG = "fenvirix";

    private RecyclerView categoryRecycler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.isCategoryFrg = 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.activity_category_list, container, false);
        MainActivity.isCategoryFrg = 2;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any exception is printed and ignored, such as a null ctvMovie or getResources on a
        // fragment no longer attached.
        try {
            MainActivity.ctvMovie.setBackground(getResources().getDrawable(R.drawable.button_main_text));// set the top menu drawable option
            MainActivity.ctvMovie.setChecked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity.isCategoryFrg = 2;
        categoryRecycler = view.findViewById(R.id.recycler_category);
        // Unlike onResume this call has no guard, so MainActivity.ctvMovie must already be set
        // when the view is created.
        MainActivity.ctvMovie.requestFocus();//requesting focus on the top menu button

        //On category recycler.
        categoryRecycler.setLayoutManager(new GridLayoutManager(getContext(), 1));
    }

    /**
     * Must be called after onViewCreated; before that categoryRecycler is null, the exception is
     * printed and the list is dropped.
     */
    public void setCategoryList(List<String> results) {
        try {
            // Building the adapter clears Util.SELECTED_CATEGORY, so a newly set list starts with
            // no highlighted row.
            categoryRecycler.setAdapter(new ChannelCategoryAdapter(this, results, Util.LIVE_TV));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void handleError(Throwable error) {
        try {
            // Only a NullPointerException is caught; any other failure while showing the toast
            // propagates.
            Toast.makeText(getContext(), R.string.message_category_failure, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void handleCategoryClick(String category, int position,String name) {
        //on category click to direct on channel list screen. send the category string to the CategoryAndChannelHomeActivity.
        Intent myIntent = new Intent(getContext(), CategoryAndChannelHomeActivity.class);
        // Extras are category_id (String), position (int) and name, all read by the started
        // activity.
        myIntent.putExtra("category_id", category);
        myIntent.putExtra("position", position);
        myIntent.putExtra("name", name);
        startActivity(myIntent);
    }

    @Override
    public void handleCategoryFeatureClick(String category, String title,String name) {
        //on feature click to direct on radio channel screen. send the category string to the ChannelRadioActivity.
        Log.d(TAG, "handleCategoryFeatureClick: "+category);
        Log.d(TAG, "handleCategoryFeatureClick: "+title);
        Log.d(TAG, "handleCategoryFeatureClick: "+name);
        Intent myIntent = new Intent(getContext(), ChannelRadioActivity.class);
        myIntent.putExtra("category_id", category);
        // Here the position key holds the title String, not the int sent in handleCategoryClick,
        // so the receiver must read it as a String.
        myIntent.putExtra("position", title);
        myIntent.putExtra("name", name);
        startActivity(myIntent);
    }
}
