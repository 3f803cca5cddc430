/*
 * Shows saved drawings from the shared static FinalActivity.drawingStore in a grid, with an
 * empty-state view when there are none or the store is null. onCreate makes sure the store exists,
 * and onCreateView builds the first adapter. onResume rebuilds the adapter on each return so
 * changes made elsewhere appear. The adapter reports count changes through onCountChanged, which
 * toggles the empty view.
 */
package dev.zombies.drawingbook.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import dev.zombies.drawingbook.ImageDatabase;
import dev.zombies.drawingbook.R;
import dev.zombies.drawingbook.activities.FinalActivity;
import dev.zombies.drawingbook.adapter.CountListener;
import dev.zombies.drawingbook.adapter.SavedImageAdapter;

public class SavedWorkFragment extends Fragment implements CountListener {
    private GridView gridView;
    private SavedImageAdapter savedWorkAdapter;
    /**
     * Visible when the store is null or the adapter count is zero or less, hidden otherwise.
     */
    private RelativeLayout emptyView;


    private void updateSavedWorks() {
        if (FinalActivity.drawingStore != null) {
            savedWorkAdapter.notifyDataSetChanged();
            // A new adapter over the store replaces the old one, and the count listener must be
            // registered again on it.
            savedWorkAdapter = new SavedImageAdapter(getActivity(), FinalActivity.drawingStore);
            gridView.setAdapter(savedWorkAdapter);
            savedWorkAdapter.setCountListener(this);
            // With a count of 0 the empty view shows; with 3 it is hidden.
            emptyView.setVisibility(gridView.getAdapter().getCount() <= 0 ? View.VISIBLE : View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getLayoutInflater().inflate(R.layout.fragment_category_save, null);

        // Unlike the other fragments, arguments are optional here; the title is set only when they
        // are present.
        if (getArguments() != null) {
            String title = getArguments().getString("title");
            getActivity().setTitle(title);
        }

        gridView = rootView.findViewById(R.id.grid_view_save);
        emptyView = rootView.findViewById(R.id.no_saved_work);

        if (FinalActivity.drawingStore != null) {
            savedWorkAdapter = new SavedImageAdapter(getActivity(), FinalActivity.drawingStore);
            gridView.setAdapter(savedWorkAdapter);
            savedWorkAdapter.setCountListener(this);
            emptyView.setVisibility(gridView.getAdapter().getCount() <= 0 ? View.VISIBLE : View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }


    @Override
    public void onCountChanged(int totalCount) {
        // totalCount is not used; the count is read again from the grid's adapter.
        savedWorkAdapter.notifyDataSetChanged();
        if (gridView.getAdapter().getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FinalActivity.drawingStore == null) {
            // Created with the application context only when no other screen has created the
            // shared store yet.
            FinalActivity.drawingStore = new ImageDatabase(getActivity().getApplicationContext());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the grid, adapter and empty view already exist.
        updateSavedWorks();
    }

}
