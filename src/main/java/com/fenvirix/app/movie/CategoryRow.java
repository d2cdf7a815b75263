/*
 * Groups a leanback adapter with the title, id and page of one browse row. Each setter returns
 * this, so the calls chain into one expression.
 */
package com.fenvirix.app.movie;

import androidx.leanback.widget.ArrayObjectAdapter;

public class CategoryRow {
    private String title;
    private ArrayObjectAdapter adapter;
    private int id;
    private int page;

    public int getPage() {
        return page;
    }

    /**
     * page is only a stored counter, and nothing here checks its range.
     */
    public CategoryRow setPage(int page) {
        this.page = page;
        return this;
    }

    public int getId() {
        return id;
    }

    public CategoryRow setId(int id) {
        this.id = id;
        return this;
    }

    public ArrayObjectAdapter getAdapter() {
        return adapter;
    }

    public CategoryRow setAdapter(ArrayObjectAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CategoryRow setTitle(String title) {
        this.title = title;
        return this;
    }
}
