/*
 * Flattens sections into one ListView: each section takes its adapter's count plus one header row.
 * For every other method, sectionAt maps a flat position to a section and a row within it. View
 * types are numbered so that no two sections' views are recycled into each other.
 */
package com.meltetec.util;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.meltetec.R;

/**
 * A list made of sections: each section is a header row showing its title, followed by the rows
 * of its own adapter. Header rows can't be clicked.
 */
public class SeparatedListAdapter extends BaseAdapter {
	
	private final ArrayAdapter<String> headers;
	private final List<Adapter> sections = new ArrayList<Adapter>();
	
	public SeparatedListAdapter(Context context) {
		// list_section_header's root is the TextView that shows the title
		headers = new ArrayAdapter<String>(context, R.layout.list_section_header);
	}
	
	/**
	 * Add sections before the adapter is set on a list, since the list reads getViewTypeCount at
	 * that point.
	 */
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.add(adapter);
	}
	
	/**
	 * Finds the section of a position: returns its index and leaves in offset[0] the row within
	 * the section, where 0 is the header and 1 the section adapter's first row.
	 */
	private int sectionAt(int position, int[] offset) {
		for (int s = 0; s < sections.size(); s++) {
			// E.g. sections of 2 and 3 rows span positions 0–2 and 3–6, so position 4 becomes
			// section 1, offset 1, which is its adapter's row 0. A position past the end throws.
			int size = sections.get(s).getCount() + 1;
			if (position < size) {
				offset[0] = position;
				return s;
			}
			position -= size;
		}
		throw new IndexOutOfBoundsException();
	}
	
	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections) count += adapter.getCount() + 1;
		return count;
	}
	
	public Object getItem(int position) {
		int[] row = new int[1];
		int s = sectionAt(position, row);
		return row[0] == 0 ? headers.getItem(s) : sections.get(s).getItem(row[0] - 1);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	// Type 0 is the header; each section's own types follow, one range per section.
	public int getViewTypeCount() {
		int count = 1;
		for (Adapter adapter : sections) count += adapter.getViewTypeCount();
		return count;
	}
	
	public int getItemViewType(int position) {
		int[] row = new int[1];
		int s = sectionAt(position, row);
		if (row[0] == 0) return 0;
		int type = sections.get(s).getItemViewType(row[0] - 1);
		// IGNORE_ITEM_VIEW_TYPE passes through unchanged, so the list still skips recycling those
		// rows.
		if (type == IGNORE_ITEM_VIEW_TYPE) return type;
		int base = 1;
		for (int i = 0; i < s; i++) base += sections.get(i).getViewTypeCount();
		// E.g. if section 0 has 1 type and section 1 has 2, section 1's type 1 becomes 1 + 1 + 1 =
		// 3.
		return base + type;
	}
	
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	public boolean isEnabled(int position) {
		int[] row = new int[1];
		sectionAt(position, row);
		return row[0] != 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] row = new int[1];
		int s = sectionAt(position, row);
		if (row[0] == 0) return headers.getView(s, convertView, parent);
		return sections.get(s).getView(row[0] - 1, convertView, parent);
	}
}
