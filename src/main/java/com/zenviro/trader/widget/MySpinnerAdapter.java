/*
 * Adapts a list of strings to spinner and list views. getView inflates the layout given at
 * construction, and getDropDownView inflates the one set through setDropDownViewResource (the same
 * layout until then). Both go through createView, which reuses or inflates the row and writes the
 * item's string into the TextView that findTextView reaches.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of strings for a MySpinner or a list dialog. The item layouts may be a TextView or hold
 * one (android:id/text1 first, else the first TextView found); the item text goes there.
 */
public class MySpinnerAdapter extends ArrayAdapter<String> {

	private final LayoutInflater mInflater;
	private final int mResource;
	/**
	 * Mirrors the value passed to setDropDownViewResource so that getDropDownView can inflate it
	 * through createView.
	 */
	private int mDropDownResource;

	private MySpinnerAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		mInflater = LayoutInflater.from(context);
		mResource = resource;
		mDropDownResource = resource;
	}

	public static ArrayAdapter<String> newInstance(Context context, int resource, String[] objects) {
		// The array is copied into an ArrayList so the adapter's add and remove work, since a list
		// from Arrays.asList alone has a fixed size.
		return new MySpinnerAdapter(context, resource, new ArrayList<String>(Arrays.asList(objects)));
	}

	public static ArrayAdapter<String> newInstance(Context context, int resource, ArrayList<String> objects) {
		return new MySpinnerAdapter(context, resource, objects);
	}

	@Override
	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
		mDropDownResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent, mResource);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent, mDropDownResource);
	}

	private View createView(int position, View convertView, ViewGroup parent, int resource) {
		// A recycled row is reused without checking which layout it came from; only its text is
		// rewritten.
		View view = convertView != null ? convertView : mInflater.inflate(resource, parent, false);
		TextView text = findTextView(view);
		if (text != null) {
			text.setText(getItem(position));
		}
		return view;
	}

	private static TextView findTextView(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		// findViewById searches the whole subtree, so text1 wins over a TextView that comes
		// earlier elsewhere. The depth-first walk below returns null when there is no TextView at
		// all.
		View text1 = view.findViewById(android.R.id.text1);
		if (text1 instanceof TextView) {
			return (TextView) text1;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findTextView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
