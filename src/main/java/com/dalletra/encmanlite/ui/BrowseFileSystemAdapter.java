/*
 * Binds FileInfo entries to the rows of a file browser list, filling each row with a name, a
 * detail line, a size, a short date and an icon. getView inflates a new row or reuses a recycled
 * one, then passes folders to fillDataForFolder and plain files to fillDataForFile. Last, it picks
 * the background from the item's selected flag. A file's icon is a media thumbnail when one is
 * available, otherwise the icon from FileIconHelper, whose init must have run first.
 */
package com.dalletra.encmanlite.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.FolderInfo;
import com.dalletra.encmanlite.common.TextUtil;

import java.util.List;

/**
 * Adapter for a list, which shows files and folders of the file system inside a ListView.
 */
public class BrowseFileSystemAdapter extends ArrayAdapter<FileInfo> {

	/**
	 * Layout resource used to inflate new rows; it starts as the resource id given to the
	 * constructor.
	 */
	int layout;
	LayoutInflater layoutInflater;
	
	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only once per inflated
	 * row.
	 */
	static class ViewHolder {
		ImageView leftIcon;
		TextView leftText1;
		TextView leftText2;
		TextView rightText2;
		TextView rightText3;
	}
	
	public BrowseFileSystemAdapter(Context context, int textViewResourceId, List<FileInfo> objects) {
		super(context, textViewResourceId, objects);
		this.layout =  textViewResourceId;
		this.layoutInflater = LayoutInflater.from(context);
	}

	// Sets the layout
	public void setLayout(int layout) {
		// Only rows inflated after this call use the new layout, because recycled rows skip
		// inflation and keep the layout they were built with.
		this.layout =  layout;
	}
	
	@Override public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
    }
	
	/**
	 * Show one line. Reuse rowViews by determine the ViewHolder from the row tag.
	 * If it does not exist create one.
	 */
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

        if (convertView == null) {
        	// The holder's five fields are looked up by fixed ids, so any layout set through
        	// setLayout must contain all of them.
        	convertView = layoutInflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.leftIcon = (ImageView)convertView.findViewById(R.id.selectList_leftIcon);
            holder.leftText1 = (TextView)convertView.findViewById(R.id.selectList_leftText1);
            holder.leftText2 = (TextView)convertView.findViewById(R.id.selectList_leftText2);
            holder.rightText2 = (TextView)convertView.findViewById(R.id.selectList_rightText2);
            holder.rightText3 = (TextView)convertView.findViewById(R.id.selectList_rightText3);
            convertView.setTag(holder);
        } else {
        	// View already available: just update it
            holder = (ViewHolder)convertView.getTag();
        }
        
        FileInfo fileInfo = getItem(position);
        if (fileInfo.isFolder()) {
        	// The cast relies on every item whose isFolder() is true being a FolderInfo instance.
        	FolderInfo folderInfo = (FolderInfo) fileInfo;
            fillDataForFolder(holder, folderInfo);
        }
        else {
        	fillDataForFile(holder, fileInfo);
        }
         
        // decide on colors
        if (fileInfo.isSelected()) {
    		// The background is set on every bind, so a recycled row never keeps the highlight of
    		// the item it showed before.
    		convertView.setBackgroundDrawable(convertView.getResources().getDrawable((R.drawable.list_selection)));
    	} else {
    		convertView.setBackgroundDrawable(convertView.getResources().getDrawable((R.drawable.list_gradient_blue)));
    	}
        return convertView;
	}

    void fillDataForFolder(final ViewHolder holder, final FolderInfo folderInfo) {
        Resources resources = getContext().getResources();
        // Appends a slash to mark folders, so "Music" shows as "Music/"; the second line formats
        // the subfolder count and then the file count into the string resource.
        holder.leftText1.setText(folderInfo.getFileName() + "/");
        holder.leftText2.setText(String.format(
                resources.getString(R.string.list_folder_files_select_nn),
                folderInfo.getNumberOfSubFolders(), folderInfo.getNumberOfFiles()));
        holder.rightText2.setText(folderInfo.getStringSize());
        holder.rightText3.setText(TextUtil.formatDateShort(folderInfo.getModifiedDate()));
        // The folder's icon resource is decoded again on every bind.
        holder.leftIcon.setImageBitmap(BitmapFactory.decodeResource(resources, folderInfo.getIcon()));
    }

    void fillDataForFile(final ViewHolder holder , final FileInfo fileInfo) {
        Resources resources = getContext().getResources();
        holder.leftText1.setText(fileInfo.getFileName());
        if (fileInfo.isManaged()) {
	        SpannableString text = new SpannableString(resources.getString(R.string.browse_already_managed));
	        // Colours the whole hint red, from index 0 to its length.
	        text.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), 0, text.length(), 0);
	        holder.leftText2.setText(text);
        } else {
            // Cleared explicitly so a recycled row doesn't keep the managed hint of an earlier
            // file.
            holder.leftText2.setText("");
        }
        holder.rightText2.setText(fileInfo.getStringSize());
        holder.rightText3.setText(TextUtil.formatDateShort(fileInfo.getModifiedDate()));
        // A null thumbnail makes the row fall back to the icon for the file's extension.
        Bitmap image = fileInfo.getBitmapIfMediaFile(getContext());
        if (image != null) {
        	holder.leftIcon.setImageBitmap(image);
        } else {
        	holder.leftIcon.setImageBitmap(FileIconHelper.getIconByExtension(fileInfo.getExtension()));
        }
    }
}
