/*
 * Shows the radio stations in a narrow list and sends taps and long presses on to
 * ChannelRadioActivity, its host. Stations arrive through setRadioList (and favorites through
 * setChannelList) on the main thread. Both derive ids from the stream URLs, fill the single
 * RadioAdapter and, when the arguments carry channel_id, select that station. onPause disposes the
 * stored subscription. The layout is the channel screen's, with its channel panel, progress bar
 * and channel list hidden and the category list showing the stations.
 */
package com.fenvirix.app.channel;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.data.observable.ChannelViewModel;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.model.Radio;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class ChannelRadioListFragment extends Fragment implements RadioClickListener {

    private static final String TAG = "fenvirix";
    /**
     * Subscription of the latest load, set on each resume and by loadFavoriteList.
     */
    private Disposable disposable;
    /**
     * Built by the first list that arrives and reused afterwards, including by a rebuilt view.
     */
    public RadioAdapter adapter;
    private ArrayList<Channel> channelList;

    private RadioClickListener listener;
    private String categoryId;
    private Bundle args;
    public RecyclerView channelRecycler;
    private ChannelViewModel viewModel;
    private AppRepository repo;

    /**
     * Empty public constructor, which the framework uses to recreate the fragment.
     */
    public ChannelRadioListFragment() {

    }

    public RadioAdapter getAdapter(){
        return this.adapter;
    }

    public ArrayList<Channel> getChannelList() {
        return this.channelList;
    }

    /**
     * Result handler of loadFavoriteList. Apart from the size log, it does what setRadioList does.
     */
    public void setChannelList(ArrayList<Channel> channelList) {

        Log.d(TAG, "setChannelList: "+channelList.size());

        for(int i=0;i<channelList.size();i++){
            Channel channel = channelList.get(i);
            channel.setId(Uri.parse(channel.getUrl()).getLastPathSegment());
        }

        this.channelList = channelList;
        if (this.adapter == null) {
            // The adapter's first-time flag is true only when no channel_id was passed, so the
            // first station is auto-selected only when no particular station was asked for.
            this.adapter = new RadioAdapter(this, this.channelList, args.getString("channel_id") == null);
            channelRecycler.setAdapter(adapter);
        } else {
            // Later lists reuse the adapter and refresh every row. The scroll position is not
            // reset.
            this.adapter.setChannelList(channelList);
            this.adapter.notifyDataSetChanged();
        }

        if (args.getString("channel_id") != null) {
            selectChannelByChannelId(args.getString("channel_id"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast needs the host to be ChannelRadioActivity, a narrower type than the field's
        // RadioClickListener. Any other host fails with ClassCastException.
        listener = (ChannelRadioActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        args = getArguments();
        repo = AppRepository.getInstance(getContext());
        // Every resume reloads the radio list with the active code, the current date and the
        // token. Results go to setRadioList.
        disposable = viewModel.getRadioList(repo.getActiveCode(), SplashActivity.usCurrentDate(), repo.getToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setRadioList, this::handleError);
    }

    /**
     * Ids are derived, the list is stored and the adapter is filled as in setChannelList. A
     * station named by channel_id is then selected.
     */
    private void setRadioList(ArrayList<Channel> radio){

        for(int i=0;i<radio.size();i++){
            Channel channel = radio.get(i);
            channel.setId(Uri.parse(channel.getUrl()).getLastPathSegment());
        }
        this.channelList = radio;
        if (this.adapter == null) {
            this.adapter = new RadioAdapter(this, this.channelList, args.getString("channel_id") == null);
            channelRecycler.setAdapter(adapter);
        } else {
            this.adapter.setChannelList(channelList);
            this.adapter.notifyDataSetChanged();
        }

        if (args.getString("channel_id") != null) {
            selectChannelByChannelId(args.getString("channel_id"));
        }
    }

    /**
     * Overload for a single Radio: it only logs the title and changes nothing on screen.
     */
    private void setRadioList(Radio radio){
        Log.d(TAG, "setRadioList: "+radio.getTitle());

    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a radio request that is still running.
        disposable.dispose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to ChannelRadioActivity before the view model is built with it.
        viewModel = new ChannelViewModel((ChannelRadioActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_and_channel_list, container, false);

        repo = AppRepository.getInstance(getContext());

        // This screen uses only the category list, so the channel panel, progress bar and channel
        // list of the shared layout are hidden. No radio load ever shows the progress bar.
        RelativeLayout rlChannel = view.findViewById(R.id.rlChannel);
        rlChannel.setVisibility(View.GONE);

        ProgressBar pbLiveLoader = view.findViewById(R.id.pbLiveLoader);
        pbLiveLoader.setVisibility(View.GONE);

        RecyclerView recycler_channels = view.findViewById(R.id.recycler_channels);
        recycler_channels.setVisibility(View.GONE);

        // The category list view is reused to show the radio stations
        channelRecycler = view.findViewById(R.id.recycler_category);
        // A rebuilt view shows the list the fragment already holds.
        channelRecycler.setAdapter(adapter);
        channelRecycler.setBackgroundResource(R.drawable.iv_live_tv_category);
        channelRecycler.addItemDecoration(new DividerItemDecoration(channelRecycler.getContext(), DividerItemDecoration.HORIZONTAL));
        // 200 dp in pixels; at density 2.0 the list is 400 px wide.
        channelRecycler.getLayoutParams().width = dpToPx(200);

        return view;
    }

    @Override
    public void handleRadioClick(Channel radio, int position) {
        listener.handleRadioClick(radio, position);
    }

    @Override
    public void handleRadioLongClick(Channel radio) {
        listener.handleRadioLongClick(radio);
    }

    /**
     * Logs the message and shows a toast. The stations on screen stay as they were.
     */
    public void handleError(Throwable t) {
        Log.i(TAG, "Failed to get channel list");
        Log.i(TAG, String.valueOf(t.getMessage()));
        Toast.makeText(getActivity(), R.string.message_channel_failure, Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads the favorites into this same list through setChannelList.
     */
    public void loadFavoriteList() {
        this.categoryId = getString(R.string.favorites);
        disposable = viewModel.getChannelFavoriteList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setChannelList, this::handleError);
    }

    public void smoothScrollTo(int position) {
        if (this.adapter.getItemCount() > position && position >= 0) {
            channelRecycler.smoothScrollToPosition(position);
            channelRecycler.requestFocus(position);
        }
    }

    public void scrollTo(int position) {
        if (this.adapter.getItemCount() > position && position >= 0) {
            channelRecycler.scrollToPosition(position);
            channelRecycler.requestFocus(position);
        }
    }

    /**
     * Throws while adapter is still null, that is, before any list has arrived.
     */
    public int getItemCount() {
        return this.adapter.getItemCount();
    }

    /**
     * The adapter is not told to skip its first-row selection here. When channel_id is set, the
     * adapter was built with that selection off.
     */
    public void selectChannelByChannelId(String channelId) {
        for (int i = 0; i < getChannelList().size(); i++) {
            if (channelId.equals(getChannelList().get(i).getId())) {
                scrollTo(i);
                handleRadioClick(getChannelList().get(i), i);
                break;
            }
        }
    }

    /**
     * Uses the system display density, not the fragment's resources, and drops the fraction: 200
     * dp at 1.5 gives 300 px, and 3 dp at 1.5 gives 4.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
