/*
 * Runs a series search screen where a title field, a description field and a tag spinner feed
 * searches into a grid fragment. Each text listener posts its work to the main thread and empties
 * the other field, so only one query is active. Once the trimmed text is longer than two
 * characters, it passes a Single from SeriesViewModel to the fragment, which subscribes and fills
 * the grid. The fragment's view appears only after its transaction runs, so focus wiring retries
 * on a timer until it finds the grid's BrowseFrameLayout. It then sends upward focus to the title
 * field. Disposables held here are released in onStop.
 */
package com.fenvirix.app.series;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.BrowseFrameLayout;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.data.observable.SeriesViewModel;
import com.fenvirix.app.model.Series;
import com.fenvirix.app.model.Tag;
import com.fenvirix.app.util.OnTextChangeListener;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SeriesSearchActivity extends FragmentActivity {

    private final String TAG = "fenvirix";
    /**
     * Upper bound on extra attempts to find the BrowseFrameLayout once the fragment view exists;
     * with 5 tries and a 250 ms delay, hooking gives up about 1.25 s after the first failed
     * search.
     */
    private final int maxHookIntoFocusTries = 5;
    private Single<List<Series>> seriesListSingle;
    private List<Series> seriesList;
    private Disposable tagDisposable;
    private Disposable seriesDisposable;
    /**
     * Counts retries made after a failed search; it is never reset, so the cap covers the whole
     * life of the activity.
     */
    private int hookIntoFocusTries = 0;
    private SeriesSearchFragment fragment;
    private EditText searchTitle, searchDescription;
    private Spinner spinner;
    private SeriesViewModel viewModel;
    /**
     * Supplies the token sent with every title and description search.
     */
    public AppRepository repo;

    @Override
    public void onStop() {
        super.onStop();
        if (seriesDisposable != null) {
            seriesDisposable.dispose();
        }

        if (tagDisposable != null) {
            tagDisposable.dispose();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_search);
        searchTitle = findViewById(R.id.search_title);
        searchDescription = findViewById(R.id.search_description);
        spinner = findViewById(R.id.spinner_tags);
        viewModel = new SeriesViewModel(this);
        repo = AppRepository.getInstance(this);

        // The fragment has to exist before initFocusManagement and the listeners below, which all
        // reach it through this field.
        fragment = new SeriesSearchFragment();
        showFragment(fragment);

        // Called right after showFragment, whose commit is asynchronous, so the fragment view is
        // normally still null here and the method reschedules itself.
        initFocusManagement();

        // Both text listeners share this main-thread handler.
        Handler mHandler = new Handler(Looper.getMainLooper());

        searchTitle.addTextChangedListener(new OnTextChangeListener(700) {
            @Override
            public void onChange(final String mInputValue) {

                // Captured so the runnable can detach and reattach this same listener around
                // setText.
                final OnTextChangeListener onTextChangeListener = this;

                // Running on the main looper keeps the EditText edits and the fragment's
                // subscription on the UI thread, whichever thread calls onChange.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Whitespace-only input is wiped; the listener is removed first so
                            // that setText("") does not start another onChange round, then
                            // restored so later typing is still seen.
                            if (mInputValue.trim().isEmpty()) {
                                searchTitle.removeTextChangedListener(onTextChangeListener);
                                searchTitle.setText("");
                                searchTitle.addTextChangedListener(onTextChangeListener);
                            }

                            // Keeps a single query: typing a title empties the description field.
                            clearSearchField(searchDescription);



                            // Needs at least three characters after trimming: "ab " does not
                            // search, " abc" does, and the untrimmed value is the one sent.
                            if (mInputValue.trim().length() > 2) {
                                fragment.setSeriesListSingle(viewModel.searchSeriesByTitle(mInputValue, SplashActivity.codeActive(SeriesSearchActivity.this), SplashActivity.usCurrentDate(), repo.getToken()));
                            }
                        } catch (Exception epp) {
                            epp.printStackTrace();
                        }
                    }
                });
            }
        });

        // Mirrors the title listener, searching by description and emptying the title field
        // instead.
        searchDescription.addTextChangedListener(new OnTextChangeListener(700) {
            @Override
            public void onChange(final String mInputValue) {

                final OnTextChangeListener onTextChangeListener = this;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mInputValue.trim().isEmpty()) {
                                searchDescription.removeTextChangedListener(onTextChangeListener);
                                searchDescription.setText("");
                                searchDescription.addTextChangedListener(onTextChangeListener);
                            }

                            clearSearchField(searchTitle);



                            if (mInputValue.trim().length() > 2) {
                                fragment.setSeriesListSingle(viewModel.searchSeriesByDescription(mInputValue, SplashActivity.codeActive(SeriesSearchActivity.this), SplashActivity.usCurrentDate(), repo.getToken()));
                            }
                        } catch (Exception epp) {
                            epp.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the spinner with a heading entry at position 0 followed by one name per tag, so tag i
     * sits at position i + 1.
     */
    private void setTagList(List<Tag> tagList) {
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add(getString(R.string.select_tag)); //add one heading

        spinnerArray.addAll(convertTagListToStringList(tagList));

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_tag_item, spinnerArray);

        AdapterView.OnItemSelectedListener spinnerClicked = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String tagName = (String) parent.getItemAtPosition(position);

                // The heading is matched by its text, which also keeps the spinner's initial
                // selection of position 0 from firing a search.
                if (tagName.equals(getString(R.string.select_tag))) return;

                // Tag searches are given the displayed name, Arabic or default depending on the
                // language.
                fragment.setSeriesListSingle(viewModel.searchSeriesByTag(tagName));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_tag_item);
        spinner.setPromptId(R.string.tags);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(spinnerClicked);
    }

    /**
     * The throwable is not inspected; every failure shows the same short toast.
     */
    private void handleTagError(Throwable error) {
        Toast.makeText(SeriesSearchActivity.this, getString(R.string.message_tags_failure), Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps input order and yields one name per tag: the Arabic name when the language is "ar",
     * the default name for any other value. An empty list gives an empty list.
     */
    public List<String> convertTagListToStringList(List<Tag> tagList) {
        List<String> tagNameList = new ArrayList<>();

        for (int i = 0; i < tagList.size(); i++) {
            if (viewModel.getLanguage().equals("ar")) {
                tagNameList.add(tagList.get(i).getNameAr());
            } else {
                tagNameList.add(tagList.get(i).getName());
            }
        }

        return tagNameList;
    }

    /**
     * Set custom listener to enable moving focus up to the search field
     */
    private void initFocusManagement() {

        // Overriding on Focus search to handle moving focus upwards
        // from the grid to the title search field

        // getView can still be null while the fragment is not yet laid out, so retry later
        View view = fragment.getView();
        Handler mHandler = new Handler();

        // While the view is null the method reschedules itself every 250 ms; these retries do not
        // count toward hookIntoFocusTries, and the instanceof check below is false for null, so
        // nothing else runs on that pass.
        if (view == null) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initFocusManagement();
                }
            }, 250);
        }
        // Once the view exists, a failed search is retried up to maxHookIntoFocusTries times, 250
        // ms apart; after that, upward focus keeps its default behaviour.
        if (view instanceof ViewGroup) {
            boolean found = hookIntoFocusSearch((ViewGroup) view);

            if (found) {
                Timber.d("Successfully fixed focus");
            } else {
                if (hookIntoFocusTries < maxHookIntoFocusTries) {
                    ++hookIntoFocusTries;

                    // Try to hook into the focus search few more times but fail silently
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initFocusManagement();
                        }
                    }, 250);
                }
            }
        }


    }

    /**
     * Depth-first walk of the view tree that installs the listener on the first BrowseFrameLayout
     * it meets and stops there. It returns false when no descendant is one, which drives the retry
     * in initFocusManagement.
     */
    private boolean hookIntoFocusSearch(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); ++i) {
            View child = vg.getChildAt(i);
            if (child instanceof BrowseFrameLayout) {
                BrowseFrameLayout browseFrameLayout = (BrowseFrameLayout)child;
                browseFrameLayout.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
                    @Override
                    public View onFocusSearch(View focused, int direction) {
                        if (direction == View.FOCUS_UP) {
                            // we want to override the search focus in the upwards directions
                            // making the focus be on the title search field
                            return searchTitle;
                        }

                        // Returning null leaves every other direction to the frame's normal focus
                        // search.
                        return null;
                    }
                });
                return true;
            } else if (child instanceof ViewGroup) {
                // A match inside a nested group ends the whole walk; otherwise the loop goes on to
                // the next sibling.
                boolean foundRecursive = hookIntoFocusSearch((ViewGroup)child);
                if (foundRecursive) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The transaction is committed asynchronously, so the fragment's view is not available yet
     * when this returns.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Replace the grid container with the fragment sent as parameter
        ft.replace(R.id.vertical_grid_fragment, fragment, "fragment_movie_search").commit();
    }

    /**
     * Clearing an Editable notifies its text watchers; OnTextChangeListener reports no empty text.
     */
    private void clearSearchField(EditText searchContent) {
        searchContent.getText().clear();
    }

}
