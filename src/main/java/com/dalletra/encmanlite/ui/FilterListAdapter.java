/*
 * Renders the rows of a filter table read through a Cursor, each row showing one text and two
 * icons. getView moves the cursor to the row and reads the type, active flag, user-defined flag,
 * pattern and description by DiskMatchEntry projection indexes. It maps these to a type icon on
 * the left, an active or inactive icon on the right, and a label. All six icons are decoded once
 * in the constructor and shared by every row.
 */
package com.dalletra.encmanlite.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.persistence.DiskMatchEntry;

/**
 * Adapter for a list, which shows entries of a database table used for filtering.
 */
public class FilterListAdapter extends SimpleCursorAdapter {

	private int layout;
	private LayoutInflater layoutInflater;
	
	/**
	 * Each filter type has a built-in icon and a user-defined icon variant.
	 */
	private Bitmap mIconExtensionMatch;
	private Bitmap mIconDirExclude;
	private Bitmap mIconExtensionMatchUser;
	private Bitmap mIconDirExcludeUser;
	private Bitmap mIconActive;
	private Bitmap mIconInactive;
	
	static class ViewHolder {
		ImageView iconLeft;
		ImageView iconRight;
		TextView text;
	}

	public FilterListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.layout =  layout;
		layoutInflater = LayoutInflater.from(context);
		mIconExtensionMatch = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_match_ext);
		mIconDirExclude = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_match_dir);
		mIconExtensionMatchUser = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_match_ext_user);
		mIconDirExcludeUser = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_match_dir_user);
		mIconActive = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_active);
		mIconInactive = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_inactive);
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * Show one line. Reuse rowViews by determine the ViewHolder from the row tag.
	 * If it does not exist create one.
	 */
	@Override public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
        	convertView = layoutInflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.iconLeft  = (ImageView)convertView.findViewById(R.id.listFilter_iconLeft);
            holder.iconRight = (ImageView)convertView.findViewById(R.id.listFilter_iconRight);
            holder.text =      (TextView)convertView.findViewById(R.id.listFilter_text);
            convertView.setTag(holder);
        } else {
        	// View already available: just update it
            holder = (ViewHolder)convertView.getTag();
        }

		Cursor c = getCursor();
		// Positions out of range return the row without filling it, which keeps the moveToPosition
		// below within the cursor's bounds.
		if (position >= c.getCount() || position < 0) {
			return convertView;
		}
        // The adapter's one cursor is shared by all rows, so it is moved to this row before every
        // read.
        c.moveToPosition(position);
    
        int     type        = c.getInt(DiskMatchEntry.PROJECTION_LIST_TYPE);
        int     active      = c.getInt(DiskMatchEntry.PROJECTION_LIST_ACTIVE);
        int     userDef     = c.getInt(DiskMatchEntry.PROJECTION_LIST_USERDEF);
        String  value       = c.getString(DiskMatchEntry.PROJECTION_LIST_PATTERN);
        String  description = c.getString(DiskMatchEntry.PROJECTION_LIST_DESCRIPTION);
        Bitmap  iconLeft = null;
        Bitmap  iconRight = null;
        String  text = null;

        switch (type) {
		// Extension matches show the pattern after the description: description "Images" with
		// pattern "jpg" gives "Images  (jpg)".
		case DiskMatchEntry.FILE_SUFFIX_INCLUDE: // match by extension
			// Only USERDEFINED_TRUE picks the user variant; any other value picks the built-in
			// icon.
			iconLeft = userDef == DiskMatchEntry.USERDEFINED_TRUE? mIconExtensionMatchUser : mIconExtensionMatch;
			text = description + "  (" + value + ")";
			break;
		case DiskMatchEntry.DIR_EXACT_EXCLUDE: // exclude directory
			iconLeft = userDef == DiskMatchEntry.USERDEFINED_TRUE? mIconDirExcludeUser : mIconDirExclude;
			text = description;
			break;
        // Any other type falls back to the built-in directory icon, whatever the user-defined flag
        // is.
        default:
        	iconLeft = mIconDirExclude;
            text = description;
        	break;
		}
        // Any value other than ACTIVE_TRUE shows the inactive icon.
        iconRight = active == DiskMatchEntry.ACTIVE_TRUE? mIconActive : mIconInactive;
        // Only an explicit USERDEFINED_FALSE adds the suffix, so "Images  (jpg)" becomes "Images
        // (jpg) - SYSTEM"; any other value leaves the text unchanged.
        if (userDef == DiskMatchEntry.USERDEFINED_FALSE) {
        	text += " - SYSTEM";
        }
        
        holder.text.setText(text);
        holder.iconLeft.setImageBitmap(iconLeft);
        holder.iconRight.setImageBitmap(iconRight);
        
        return convertView;
	}
}
