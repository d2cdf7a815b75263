/*
 * Shows the subtitle list as a dialog whose rows, through SubtitleAdapter, call back into this
 * fragment; a click is passed on to the outer listener and then closes the dialog. Callers must
 * set the list with setSubtitleList before the dialog is created, and the listener with
 * setListener before a row is clicked. The adapter is kept across showings and rebuilt only when a
 * new list is set.
 */
package com.fenvirix.app.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvirix.app.R;
import com.fenvirix.app.model.Subtitle;

import java.util.List;

public class SubtitleFragment extends DialogFragment implements SubtitleClickListener {
    private final String TAG = "fenvirix";
    private SubtitleClickListener listener;
    private List<Subtitle> subtitleList;
    private Subtitle selectedSubtitle;
    private Dialog dialog;
    private RecyclerView recycler;
    private SubtitleAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_subtitle_list, null);
        recycler = view.findViewById(R.id.recycler_view);
        // A null adapter means either the first showing or a list replaced since the last one;
        // both cases build an adapter over the current list.
        if (adapter == null) {
            Log.i(TAG, "fragment subtitle size: "+String.valueOf(subtitleList.size()));
            adapter = new SubtitleAdapter(this, subtitleList);
            recycler.setAdapter(adapter);
        }
        else {
            // Shown again: the new recycler needs the adapter too.
            adapter.notifyDataSetChanged();
            recycler.setAdapter(adapter);
        }
        builder.setView(view);
        dialog = builder.create();
        return dialog;
    }

    public void setListener(SubtitleClickListener listener) {
        this.listener = listener;
    }

    public void setSubtitleList(List<Subtitle> subtitleList) {
        this.subtitleList = subtitleList;
        // The adapter holds the list it was made with, so a new list needs a new adapter.
        adapter = null;
    }

    @Override
    public void handleSubtitleClick(Subtitle subtitle, int pos) {
        selectedSubtitle = subtitle;
        // The outer listener receives the same subtitle and position that the row reported.
        listener.handleSubtitleClick(subtitle, pos);
        dismiss();
    }
}
