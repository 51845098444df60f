/*
 * Lets callers get a fragment's RecyclerView adapter and request a data reload.
 */
package com.renvevex.lime.fragments;

import androidx.recyclerview.widget.RecyclerView;

public interface FragmentDataAdapterInterface
{
    RecyclerView.Adapter getDataAdapter();
    void updateData();
}
