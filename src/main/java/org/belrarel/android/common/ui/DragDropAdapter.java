/*
 * Backs a list view with the caller's ArrayList, showing each element's toString in one TextView
 * per row, and edits that same list in place for remove and drop callbacks. Row layout and text id
 * default to the platform simple_list_item_1 and text1. Item ids are simply positions.
 */
package org.belrarel.android.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DragDropAdapter<T> extends BaseAdapter implements RemoveListener, DropListener {
    private LayoutInflater mInflater;
    /**
     * The list passed in is kept, not copied, so edits here and by the caller affect each other.
     */
    private ArrayList<T> mContent;
    private int mLayout;
    private int mItemId;

    public DragDropAdapter(Context context, ArrayList<T> content) {
    	init(context, android.R.layout.simple_list_item_1, android.R.id.text1, content);
    }
    
    public DragDropAdapter(Context context, int itemLayout, int itemId, ArrayList<T> content) {
    	init(context, itemLayout, itemId, content);
    }

    private void init(Context context, int itemLayout, int itemId, ArrayList<T> content) {
        mInflater = LayoutInflater.from(context);
        mLayout = itemLayout;
        mItemId = itemId;
        mContent = content;
    }
    
    public int getCount() {
        return mContent.size();
    }

    public T getItem(int position) {
        return mContent.get(position);
    }
    
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever it moves or an earlier item is
        // removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows reuse the ViewHolder stored in their tag; a convertView must come from
        // this adapter's layout.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayout, null);
            holder = new ViewHolder();
            holder.text = (TextView)convertView.findViewById(mItemId);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // A null element throws NullPointerException here.
        holder.text.setText(mContent.get(position).toString());

        return convertView;
    }

    static class ViewHolder {
        TextView text;
    }

	public void onRemove(int which) {
		// Positions outside the list are ignored rather than throwing.
		if (which >= 0 && which < mContent.size())
			mContent.remove(which);
	}

	/**
	 * Example: [A,B,C,D] with from 0, to 2 removes A to give [B,C,D], then inserts at 2 to give
	 * [B,C,A,D]; to indexes the list after removal, and out-of-range values throw.
	 */
	public void onDrop(int from, int to) {
		T temp = mContent.get(from);
		
		mContent.remove(from);
		mContent.add(to,temp);
	}
}
