/*
 * Hosts a movie search screen with two text fields, title and description, above a result grid
 * fragment. Each field's change callback runs on the main thread and empties the other field. Once
 * the trimmed text has at least three characters, it passes the view model's search Single to the
 * fragment, which subscribes and shows the results. After showing the fragment, the activity hooks
 * into the grid's focus search, retrying on a timer until the view exists, so that pressing up
 * from the grid lands on the title field. Tag names can be turned into spinner entries labelled in
 * the stored language.
 */
package com.fenvirix.app.movie;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.BrowseFrameLayout;

import com.fenvirix.app.AppRepository;
import com.fenvirix.app.R;
import com.fenvirix.app.SplashActivity;
import com.fenvirix.app.data.observable.MovieViewModel;
import com.fenvirix.app.model.Tag;
import com.fenvirix.app.util.LocalHelper;
import com.fenvirix.app.util.OnTextChangeListener;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MovieSearchActivity extends FragmentActivity {
    private final String TAG = "fenvirix";
    public AppRepository repo;
    private MovieViewModel viewModel;
    private Disposable movieDisposable;
    private EditText searchTitle, searchDescription;
    private MovieSearchFragment fragment;
    private Disposable tagDisposable;
    /**
     * Cap on retries when the grid view exists but no BrowseFrameLayout is found in it yet;
     * retries while the view is still null are not counted.
     */
    private final int maxHookIntoFocusTries = 5;
    private int hookIntoFocusTries = 0;

    @Override
    public void onStop() {
        super.onStop();

        if (movieDisposable != null) movieDisposable.dispose();
        if (tagDisposable != null) tagDisposable.dispose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new MovieViewModel(this);
        LocalHelper.setLocal(viewModel.getLanguage(), this);

        setContentView(R.layout.activity_movie_search);
        repo = AppRepository.getInstance(this);
        searchTitle = findViewById(R.id.search_title);
        searchDescription = findViewById(R.id.search_description);
        this.fragment = new MovieSearchFragment();
        // The fragment commit is asynchronous, so its view may not exist yet when
        // initFocusManagement runs next; that method retries for this reason.
        showFragment(this.fragment);
        initFocusManagement();

        // Bound to the main looper, so the posted work touches the views and the fragment on the
        // main thread.
        Handler mHandler = new Handler(Looper.getMainLooper());

        // The listener is built with 700; onChange posts its work to the main-looper handler
        // instead of acting directly.
        searchTitle.addTextChangedListener(new OnTextChangeListener(700) {
            public void onChange(String mInputValue) {
                OnTextChangeListener onTextChangeListener = this;
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // Whitespace-only input is replaced by an empty field; the listener is
                            // removed around setText so that this write does not fire onChange
                            // again.
                            if (mInputValue.trim().isEmpty()) {
                                searchTitle.removeTextChangedListener(onTextChangeListener);
                                searchTitle.setText("");
                                searchTitle.addTextChangedListener(onTextChangeListener);
                            }

                            clearSearchField(searchDescription);

                            // At least three non-blank characters are needed: "ab " does not
                            // search, "abc" does.
                            if (mInputValue.trim().length() > 2) {
                                // The search takes the activation code and current date from
                                // SplashActivity and the stored token.
                                fragment.setMovieListSingle(viewModel.searchMovieByTitle(mInputValue, SplashActivity.codeActive(MovieSearchActivity.this), SplashActivity.usCurrentDate(), repo.getToken()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Same flow as the title field, but it searches by description and clears the title field
        // instead.
        searchDescription.addTextChangedListener(new OnTextChangeListener(700) {
            public void onChange(String mInputValue) {
                OnTextChangeListener onTextChangeListener = this;
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            if (mInputValue.trim().isEmpty()) {
                                searchDescription.removeTextChangedListener(onTextChangeListener);
                                searchDescription.setText("");
                                searchDescription.addTextChangedListener(onTextChangeListener);
                            }

                            clearSearchField(searchTitle);

                            if (mInputValue.trim().length() > 2) {
                                fragment.setMovieListSingle(viewModel.searchMovieByDescription(mInputValue, SplashActivity.codeActive(MovieSearchActivity.this), SplashActivity.usCurrentDate(), repo.getToken()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds spinner entries with the select_tag prompt first, then the tag names; choosing the
     * prompt does nothing, and choosing a name passes a tag search to the fragment.
     */
    private void setTagList(List<Tag> tagList) {
        List<String> tagNames = new ArrayList<>();
        tagNames.add(getString(R.string.select_tag));
        tagNames.addAll(convertTagListToStringList(tagList));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_tag_item, tagNames);

        AdapterView.OnItemSelectedListener onTagSelected = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String selectedItem = (String) adapterView.getItemAtPosition(position);
                if (selectedItem.equals(getString(R.string.select_tag))) {
                    //List like default
                } else {
                    fragment.setMovieListSingle(viewModel.searchMovieByTag(selectedItem));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
    }

    private void handleTagError(Throwable t) {
        Toast.makeText(this, R.string.message_tags_failure, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps the order of tagList, taking the Arabic name when the stored language is "ar" and the
     * default name for any other value; an empty list gives an empty list.
     */
    public List<String> convertTagListToStringList(List<Tag> tagList) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < tagList.size(); i++) {
            if (viewModel.getLanguage().equals("ar")) {
                tags.add(tagList.get(i).getNameAr());
            } else {
                tags.add(tagList.get(i).getName());
            }
        }
        return tags;
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.vertical_grid_fragment, fragment, "fragment_movie_search").commit();
    }

    /**
     * When the fragment view is still null, it schedules another try in 250 ms with no limit, and
     * the instanceof check below is skipped. When the view is a ViewGroup without a
     * BrowseFrameLayout yet, it retries every 250 ms up to maxHookIntoFocusTries times, so there
     * are at most five counted retries.
     */
    private void initFocusManagement() {
        View gridView = fragment.getView();
        // The no-argument Handler uses the calling thread's looper, which is the main thread when
        // this is reached from onCreate or from its own posted retries.
        final Handler mHandler = new Handler();

        if (gridView == null) {
            mHandler.postDelayed(new Runnable() { //retry once the fragment's view has been created
                @Override
                public void run() {
                    initFocusManagement();
                }
            }, 250);

        }

        if (gridView instanceof ViewGroup) {
            if (hookIntoFocusSearch((ViewGroup) gridView)) {
                Timber.d("Successfully fixed focus");
            } else {
                if (hookIntoFocusTries < maxHookIntoFocusTries) {
                    hookIntoFocusTries = hookIntoFocusTries + 1;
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
     * Depth-first walk that hooks the first BrowseFrameLayout it meets and stops there; it returns
     * false if none is found anywhere in the tree.
     */
    private boolean hookIntoFocusSearch(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            final View child = vg.getChildAt(i);

            if (child instanceof BrowseFrameLayout) {
                ((BrowseFrameLayout) child).setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
                    @Override
                    public View onFocusSearch(View focused, int direction) {
                        // Only up is redirected, to the title field; returning null for other
                        // directions leaves them to the layout's normal focus search.
                        if (direction == View.FOCUS_UP) {
                            return searchTitle;
                        }
                        return null;
                    }
                });
                return true;
            }

            if (child instanceof ViewGroup) {
                boolean result = hookIntoFocusSearch((ViewGroup) child);
                if (result) {
                    return true;
                }
            }
        }

        return false;
    }

    private void clearSearchField(EditText searchField) {
        searchField.getText().clear();
    }
}
