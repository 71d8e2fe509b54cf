/*
 * Keeps the rows in a growing list and refreshes the attached view after each change made through
 * its methods; subclasses draw the rows in getView.
 */
package com.elritix.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A BaseAdapter over an ArrayList; subclasses supply getView.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {
	protected Activity mContext;
	protected List<T> mList = new ArrayList<T>();

	public ArrayListAdapter(Activity context) {
		mContext = context;
	}

	public List<T> getList() {
		// The live list is returned, so a caller who changes it directly must call
		// notifyDataSetChanged.
		return mList;
	}

	public void clearList() {
		mList.clear();
		notifyDataSetChanged();
	}

	public void appendToList(T[] items) {
		mList.addAll(Arrays.asList(items));
		notifyDataSetChanged();
	}

	public void removeItem(int position) {
		// A position outside the list throws IndexOutOfBoundsException.
		mList.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids shift when rows are removed.
		return position;
	}
}
