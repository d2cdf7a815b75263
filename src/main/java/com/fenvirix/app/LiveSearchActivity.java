/*
 * Searches channels as the user types. Text from the SearchView goes through an Rx pipeline that
 * debounces, filters and normalizes it, then asks the ChannelViewModel for matches and shows them
 * in a RecyclerView. Each result set replaces the adapter, and every channel's id is set from the
 * last path segment of its URL before it is shown. A tap opens the channel screen with the
 * channel, its position and the all-channels category; a long press saves the channel as a
 * favorite.
 */
package com.fenvirix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.channel.ChannelAdapter;
import com.fenvirix.app.channel.ChannelClickListener;
import com.fenvirix.app.channel.ChannelHomeActivity;
import com.fenvirix.app.data.observable.ChannelViewModel;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.util.RxSearchObservable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LiveSearchActivity extends AppCompatActivity implements ChannelClickListener
{
    private ChannelViewModel viewModel;
    private ArrayList<Channel> channelList;
    private ProgressBar channelProgressbar;
    private RecyclerView channelRecycler;
    private ChannelAdapter channelAdapter;
    private SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_search);

        viewModel = new ChannelViewModel(this);
        mSearchView = findViewById(R.id.channel_search);
        channelProgressbar = findViewById(R.id.loader);
        channelRecycler = findViewById(R.id.recycler_searched_channels);
        channelRecycler.addItemDecoration(new DividerItemDecoration(channelRecycler.getContext(), DividerItemDecoration.HORIZONTAL));

        Observable<String> searchObservable = RxSearchObservable.fromView(mSearchView);
        // Handles the text only after 1.5 s without changes, so each keystroke does not start a
        // search. Text shorter than three characters, such as "ab", hides both the list and the
        // loader and is dropped. A value equal to the previous one, short or not, is skipped
        // before the loader shows, and accepted text is lowercased and trimmed.
        searchObservable.debounce(1500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(s ->
                {
                    // The loader is shown first and hidden again for short text; for accepted text
                    // it stays visible until setChannelList or handleError hides it.
                    channelProgressbar.setVisibility(View.VISIBLE);
                    if (s.isEmpty() || s.length() < 3)
                    {
                        channelProgressbar.setVisibility(View.GONE);
                        channelRecycler.setVisibility(View.GONE);
                        return false;
                    } else {
                        // The list is made visible before results arrive, and setChannelList hides
                        // it again if the search returns nothing.
                        channelRecycler.setVisibility(View.VISIBLE);
                        return true;
                    }
                })
                .map(s -> s.toLowerCase().trim())
                .switchMap(s -> Observable.just(s))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s ->
                {
                    // Each accepted text starts its own search; results are handled on the main
                    // thread by setChannelList and errors by handleError.
                    viewModel.searchChannelList(s)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::setChannelList, this::handleError);
                });

        // A click on the collapsed search view expands it so text can be typed.
        mSearchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSearchView.setIconified(false);
            }
        });
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Clears the text without submitting it and collapses the field, then hides the old
        // results, so the screen comes back empty after a pause.
        mSearchView.setQuery("", false);
        mSearchView.setIconified(true);
        channelRecycler.setVisibility(View.GONE);
    }

    /**
     * Receives search results on the main thread, hides the loader and shows the list only when it
     * has entries.
     */
    public void setChannelList(ArrayList<Channel> channels)
    {
        channelProgressbar.setVisibility(View.GONE);
        if(channels.isEmpty()) {
            channelRecycler.setVisibility(View.GONE);
        } else {
            channelRecycler.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < channels.size(); i++) {
            // For a URL ending in "/live/123", getLastPathSegment returns "123", which becomes the
            // channel id.
            Uri uri = Uri.parse(channels.get(i).getUrl());
            channels.get(i).setId(uri.getLastPathSegment());
        }
        channelList = channels;
        // A new adapter is built and set for every result set, so no state from the previous
        // search stays in it.
        channelAdapter = new ChannelAdapter(this, channelList, false, false);
        channelRecycler.setAdapter(channelAdapter);
    }

    @Override
    public void handleChannelClick(Channel channel, int position)
    {
        Intent intent = new Intent(this, ChannelHomeActivity.class);
        intent.putExtra("Channel", channel);
        intent.putExtra("position", position);
        // The category id comes from a string resource, so the channel screen gets the
        // all-channels category whatever the search was.
        intent.putExtra("category_id", getString(R.string.channel_category_all));
        startActivity(intent);
    }

    @Override
    public void handleChannelLongClick(Channel channel)
    {
        viewModel.insertChannelFavorite(channel);

        // The success toast is shown right after the call returns.
        Toast.makeText(this, R.string.message_favorite_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the loader and leaves the list's visibility as it was.
     */
    public void handleError(Throwable throwable)
    {
        channelProgressbar.setVisibility(View.GONE);
        Toast.makeText(this, R.string.message_category_failure, Toast.LENGTH_SHORT).show();
    }
}
