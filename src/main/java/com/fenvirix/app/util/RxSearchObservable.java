/*
 * Wraps a SearchView's query listener as an Observable that emits every text change and each
 * submitted query.
 */
package com.fenvirix.app.util;

import androidx.appcompat.widget.SearchView;

import io.reactivex.Observable;

/**
 * The query text of a SearchView as it is typed and when it is submitted.
 */
public class RxSearchObservable {

    public static Observable<String> fromView(SearchView searchView) {
        return Observable.create(emitter -> {
            // Each subscription installs its own listener, replacing any set before on the view.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    emitter.onNext(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    emitter.onNext(newText);
                    return true;
                }
            });
            // Disposing clears the listener so the view stops feeding this emitter.
            emitter.setCancellable(() -> searchView.setOnQueryTextListener(null));
        });
    }
}
