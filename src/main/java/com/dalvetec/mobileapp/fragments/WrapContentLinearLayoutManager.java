/*
 * Wraps LinearLayoutManager's layout pass in a catch for IndexOutOfBoundsException, logging it and
 * leaving that pass undone; everything else is the stock manager. The file, event and offline
 * lists in this package all use it.
 */
package com.dalvetec.mobileapp.fragments;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager for lists whose adapters are told of changes from native callbacks: a
 * layout pass that meets an adapter changed underneath it is skipped instead of crashing.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("WrapContentLinearLayoutManager", "Inconsistency detected", e);
        }
    }
}
