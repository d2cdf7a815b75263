/*
 * Lists the channels of one category in a side panel and sends row clicks on to the host activity.
 * A load starts from onResume, from a tap in the category column built from the "category_list"
 * argument, from loadFavoriteList, or from search text longer than two characters. Each load asks
 * the view model, switches to the main thread and hands the list to setChannelList, or the
 * throwable to handleError. categoryId holds the category asked for and shownCategoryId the one
 * whose rows are on screen, which lets onResume skip a reload. Each load shows the progress bar
 * first, and setChannelList or handleError hides it again.
 */
package com.fenvirix.app.channel;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.data.observable.ChannelViewModel;
import com.fenvirix.app.model.Channel;
import com.fenvirix.app.util.HelperUtils;
import com.fenvirix.app.util.OnTextChangeListener;
import com.fenvirix.app.util.Util;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * Shows the channels of one category and passes row clicks to the hosting
 * activity (a ChannelClickListener). Every load stores its subscription in disposable and replaces
 * the one stored before; a category click or a search disposes it first, so an older load cannot
 * land after a newer one. onPause disposes whichever subscription is stored at that moment.
 */
public class ChannelListFragment extends Fragment implements ChannelClickListener {

    private static final String TAG = "fenvirix";
    /**
     * Null until the first load starts.
     */
    private Disposable disposable;
    /**
     * Created by the first list that arrives and kept from then on. Later lists are swapped into
     * it, so onCreateView can attach it again to a rebuilt view.
     */
    public ChannelAdapter adapter;
    private ArrayList<Channel> channelList;
    private ChannelClickListener listener;
    /**
     * Category asked for. It is set from the arguments on a resume while it is empty, by a
     * category tap, or to the favorites label by loadFavoriteList. It is compared with the
     * favorites, search and all string resources to choose the source.
     */
    private String categoryId;
    /**
     * Copy of categoryId taken when a list arrives, so it names the category whose rows are on
     * screen. It stays null until the first list.
     */
    private String shownCategoryId;
    /**
     * Arguments bundle, read again in onResume and onCreateView. setChannelList reads "channel_id"
     * from it.
     */
    private Bundle args;
    public RecyclerView channelRecycler;
    private ChannelViewModel viewModel;
    private AppRepository repo;
    public EditText etSearch;
    private ProgressBar pbLiveLoader;

    /**
     * Empty public constructor, which the framework uses to recreate the fragment. Inputs come
     * only through the arguments bundle.
     */
    public ChannelListFragment() {

    }

    /**
     * Returns the list last passed to setChannelList, or null before any list has arrived.
     */
    public ArrayList<Channel> getChannelList() {
        return this.channelList;
    }

    /**
     * Every load subscribes with observeOn(AndroidSchedulers.mainThread()), so this runs on the
     * main thread and can touch the views directly.
     */
    public void setChannelList(ArrayList<Channel> channelList) {

        try {
            // Channel id is the last path segment of its stream URL
            for (int i = 0; i < channelList.size(); i++) {
                Channel channel = channelList.get(i);
                // Example: a URL whose path ends in /live/123 gives the id 123.
                // selectChannelByChannelId matches the "channel_id" argument against these ids.
                channel.setId(Uri.parse(channel.getUrl()).getLastPathSegment());
            }

            this.channelList = channelList;
            // The shown category is recorded when a list arrives, not when its load starts. A load
            // disposed before it arrives therefore leaves onResume free to load it again.
            this.shownCategoryId = this.categoryId;
            if (this.adapter == null) {
                this.adapter = new ChannelAdapter(this, this.channelList, true, false);
                channelRecycler.setAdapter(adapter);
            } else {
                // Later lists go into the same adapter. A full refresh follows, and the view jumps
                // back to row 0 so the new list starts at its top.
                this.adapter.setChannelList(channelList, true);
                this.adapter.notifyDataSetChanged();
                channelRecycler.scrollToPosition(0);
            }

            // When the arguments carry a channel_id, that channel is looked up in the new list and
            // clicked. If nothing matches, nothing is selected here.
            if (args.getString("channel_id") != null) {
                selectChannelByChannelId(args.getString("channel_id"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // pbLiveLoader is null until onCreateView has run. The posted task closes the keyboard
        // only when rows exist, so it stays open while a search finds nothing.
        if (pbLiveLoader != null) {

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!ChannelListFragment.this.channelList.isEmpty()) {
                            HelperUtils.hideKeyboard(etSearch, etSearch.getContext());
                        }
                        pbLiveLoader.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * The host must implement ChannelClickListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of any other type fails here with ClassCastException.
        listener = (ChannelClickListener) context;
    }

    /**
     * Runs on every resume. The list reloads unless the one shown is already this category's, whose
     * reload would select its first row (or the channel asked for) over the channel playing. The
     * arguments choose the source: favorites, all channels or one category; search results are
     * kept. Without arguments, favorites are shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        args = getArguments();
        repo = AppRepository.getInstance(getContext());

        if (args != null) {
            if (this.categoryId == null || this.categoryId.trim().isEmpty()) {
                // The category is taken from the arguments only while it is empty, so a category
                // picked by a tap or by loadFavoriteList survives a pause and resume. A missing
                // "category_id" falls back to a fixed default category.
                this.categoryId = args.getString("category_id", "Sport الرياضية");
            }

            // Util.SELECTED_CATEGORY is a static field shared with other code. It is updated
            // before the branches, including the one that keeps the list.
            Util.SELECTED_CATEGORY = this.categoryId;

            // Example: resuming on category X after X's list arrived keeps it. If a pause disposed
            // X's load before it arrived, the list reloads, because shownCategoryId still names
            // the earlier category.
            if (this.adapter != null && this.categoryId.equals(this.shownCategoryId)) {
                // The list shown stays, and so does the channel playing from it.
            } else if (this.categoryId.equals(getString(R.string.favorites))) {
                loadFavoriteList();
            } else if (this.categoryId.equals(getString(R.string.search))) {
                // The search box loads its results; they stay as they are.
            } else if (this.categoryId.equals(getString(R.string.all))) {

                // Showing is posted to the main looper, as hiding is in setChannelList and
                // handleError, so show and hide run in queue order.
                if (pbLiveLoader != null) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pbLiveLoader.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // The previous subscription is not disposed here; the one stored at the last pause
                // was already disposed by onPause.
                disposable = viewModel.getChannelList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::setChannelList, this::handleError);
            } else {
                if (pbLiveLoader != null) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pbLiveLoader.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // The category id goes together with the repository's active code, the current
                // date from SplashActivity and the token, all read at the moment of the call.
                disposable = viewModel.getCategoryChannels(this.categoryId, repo.getActiveCode(), SplashActivity.usCurrentDate(), repo.getToken())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::setChannelList, this::handleError);
            }
        } else {
            // Without arguments the keep-list check is never reached, so favorites load again on
            // every resume.
            Log.i(TAG, "No args");
            loadFavoriteList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any load still running is dropped, so no list arrives while the fragment is paused.
        disposable.dispose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is built once per fragment instance and reused on every resume. It is
        // bound to the host activity as its Context.
        viewModel = new ChannelViewModel(getActivity());
    }

    /**
     * Builds the search box, the progress bar and the channel list. When the arguments carry
     * "category_list", it also builds a one-column category list whose taps start loads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_and_channel_list, container, false);

        this.etSearch = view.findViewById(R.id.etSearch);
        // A tap on the search box focuses it and forces the soft keyboard open.
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    etSearch.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });
        this.pbLiveLoader = view.findViewById(R.id.pbLiveLoader);

        // The watcher is added once per created view, and each view has its own search box.
        etSearch.addTextChangedListener(getTextWatcher());

        repo = AppRepository.getInstance(getContext());
        channelRecycler = view.findViewById(R.id.recycler_channels);
        // A rebuilt view shows the list the fragment already holds.
        channelRecycler.setAdapter(adapter);
        // The recycler is inflated anew with each view, so the divider decorations do not pile up
        // on one view.
        channelRecycler.addItemDecoration(new DividerItemDecoration(channelRecycler.getContext(), DividerItemDecoration.HORIZONTAL));

        RecyclerView categoryRecycler = view.findViewById(R.id.recycler_category);
        categoryRecycler.addItemDecoration(new DividerItemDecoration(categoryRecycler.getContext(), DividerItemDecoration.HORIZONTAL));

        args = getArguments();
        // The category column is filled only when "category_list" is present. Otherwise it stays
        // empty.
        if (args != null && args.getStringArrayList("category_list") != null) {

            if (categoryRecycler != null) {
                ArrayList<String> categoryList = args.getStringArrayList("category_list");
                if (categoryList != null) {

                    // A tap disposes the running load before anything else, so only the load it
                    // starts can reach setChannelList.
                    ChannelCategoryClickListener categoryClickListener = new ChannelCategoryClickListener() {
                        @Override
                        public void handleCategoryClick(String mCategoryId, int mPosition, String mName) {
                            if (disposable != null) {
                                disposable.dispose();
                            }
                            Util.SELECTED_CATEGORY = mCategoryId;
                            categoryId = mCategoryId;

                            // The search category shows and clears the box and forces the keyboard
                            // open after 500 ms. Clearing goes through the watcher but starts no
                            // search, so the previous list stays until text is typed.
                            if (categoryId.equals(getString(R.string.search))) {
                                etSearch.setVisibility(View.VISIBLE);
                                etSearch.setFocusable(true);
                                etSearch.setFocusableInTouchMode(true);
                                etSearch.setText("");

                                etSearch.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            etSearch.requestFocus();
                                            InputMethodManager inputMethodManager = (InputMethodManager) etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }, 500);

                            } else {
                                // Every other category hides the box and takes away its focus.
                                etSearch.setFocusable(false);
                                etSearch.setFocusableInTouchMode(false);
                                etSearch.setVisibility(View.GONE);

                                if (categoryId.equals(getString(R.string.favorites))) {
                                    // loadFavoriteList sets categoryId to the favorites label
                                    // again, which is the value it already holds here.
                                    loadFavoriteList();
                                } else if (categoryId.equals(getString(R.string.all))) {

                                    if (pbLiveLoader != null) {
                                        final Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    pbLiveLoader.setVisibility(View.VISIBLE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                    disposable = viewModel.getChannelList()
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(ChannelListFragment.this::setChannelList, ChannelListFragment.this::handleError);
                                } else {

                                    if (pbLiveLoader != null) {
                                        final Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    pbLiveLoader.setVisibility(View.VISIBLE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                    // Uses the categoryId just taken from the tap, not the one
                                    // from the arguments.
                                    disposable = viewModel.getCategoryChannels(categoryId, repo.getActiveCode(), SplashActivity.usCurrentDate(), repo.getToken())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(ChannelListFragment.this::setChannelList, ChannelListFragment.this::handleError);
                                }
                            }
                        }
                    };

                    // One column, with GridLayoutManager's default vertical orientation, so the
                    // categories form a single list.
                    categoryRecycler.setLayoutManager(new GridLayoutManager(getContext(), 1));
                    categoryRecycler.setAdapter(new ChannelCategoryAdapter(categoryClickListener, categoryList, Util.LIVE_TV));
                }
            }
        }

        return view;
    }

    /**
     * Builds the search watcher. Each change is posted to the main looper, whitespace-only text is
     * cleared, and longer text starts a search that replaces any load still running.
     */
    @NonNull
    private TextWatcher getTextWatcher() {

        // A single handler serves every change this watcher receives.
        Handler mHandler = new Handler(Looper.getMainLooper());

        return new OnTextChangeListener() {

            @Override
            public void onChange(String mInputValue) {

                // Keeps this listener so the posted task can detach and reattach it while it
                // clears the box.
                OnTextChangeListener onTextChangeListener = this;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Clear whitespace-only input without re-triggering this listener
                            if (mInputValue.trim().isEmpty()) {
                                etSearch.removeTextChangedListener(onTextChangeListener);
                                etSearch.setText("");
                                etSearch.addTextChangedListener(onTextChangeListener);
                            }

                            // Example: "ab" starts nothing, while "abc" searches. Each later
                            // keystroke disposes the earlier search, so only the newest one can
                            // reach setChannelList. The length is taken from mInputValue as
                            // received, before any trim.
                            if (mInputValue.length() > 2) {

                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            pbLiveLoader.setVisibility(View.VISIBLE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                if (disposable != null) {
                                    disposable.dispose();
                                }
                                // Search results go through setChannelList like any other list,
                                // including its "channel_id" lookup.
                                disposable = viewModel.searchChannelList(mInputValue)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(ChannelListFragment.this::setChannelList, ChannelListFragment.this::handleError);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    /**
     * Clicks reported to this fragment, including the one made by selectChannelByChannelId, go
     * unchanged to the host.
     */
    @Override
    public void handleChannelClick(Channel channel, int position) {
        listener.handleChannelClick(channel, position);
    }

    @Override
    public void handleChannelLongClick(Channel channel) {
        listener.handleChannelLongClick(channel);
    }

    /**
     * Error path of every load: hides the progress bar, logs the message and shows a short toast.
     * The rows on screen and shownCategoryId are left as they were, so onResume still treats the
     * failed category as not shown.
     */
    public void handleError(Throwable t) {
        try {
            if (pbLiveLoader != null) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pbLiveLoader.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "Failed to get channel list");
        // String.valueOf turns a null message into the text null.
        Log.i(TAG, String.valueOf(t.getMessage()));
        Toast.makeText(getActivity(), R.string.message_channel_failure, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the progress bar, then loads the favorites. categoryId becomes the favorites label, so
     * once the list arrives a resume keeps it instead of reloading.
     */
    public void loadFavoriteList() {
        if (pbLiveLoader != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        pbLiveLoader.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        this.categoryId = getString(R.string.favorites);
        disposable = viewModel.getChannelFavoriteList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setChannelList, this::handleError);
    }

    /**
     * Positions outside 0 to count minus 1 are ignored, which covers any position on an empty
     * list. adapter must exist, so a list must have arrived first.
     */
    public void smoothScrollTo(int position) {
        if (this.adapter.getItemCount() > position && position >= 0) {
            channelRecycler.smoothScrollToPosition(position);
            channelRecycler.requestFocus(position);
        }
    }

    /**
     * Same bounds check as smoothScrollTo, but it jumps without animation.
     * selectChannelByChannelId uses it.
     */
    public void scrollTo(int position) {
        if (this.adapter.getItemCount() > position && position >= 0) {
            channelRecycler.scrollToPosition(position);
            channelRecycler.requestFocus(position);
        }
    }

    /**
     * Returns 0 before the adapter exists: the exception from the null adapter is caught without
     * being printed.
     */
    public int getItemCount() {
        try {
            return this.adapter.getItemCount();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return 0;
    }

    /**
     * Scans the current list for the first row whose derived id equals channelId, scrolls to it
     * and reports it as clicked to the host. With duplicate ids the first one wins. If nothing
     * matches, nothing changes.
     */
    public void selectChannelByChannelId(String channelId) {
        for (int i = 0; i < getChannelList().size(); i++) {
            if (channelId.equals(getChannelList().get(i).getId())) {
                scrollTo(i);
                handleChannelClick(getChannelList().get(i), i);
                // Row 0 is not auto-selected over the channel asked for.
                adapter.setChannelList(getChannelList(), false);
                break;
            }
        }
    }

}
