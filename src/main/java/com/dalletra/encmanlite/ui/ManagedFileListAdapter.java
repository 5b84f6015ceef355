/*
 * Lists managed files, each row showing a title, two status lines, a size, a file-type icon and a
 * status icon. getView inflates or recycles a row, then walks a decision tree to pick both status
 * lines, the status icon and the size text. The tree checks the stored status, whether the
 * encrypted copy exists, whether the plain file exists and whether it changed. The file-type icon
 * is a media thumbnail when one is available, otherwise the FileIconHelper icon for the extension.
 */
package com.dalletra.encmanlite.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.persistence.ManagedFile;

import java.util.List;

/**
 * Adapter for a list, which shows managed files inside a ListView.
 */
public class ManagedFileListAdapter extends ArrayAdapter<ManagedFile> {

	/**
	 * Used for string resources and for loading thumbnails while binding rows.
	 */
	Context context;
	int layout;
	LayoutInflater layoutInflater;
	
	/**
	 * Status icons are decoded once in the constructor and shared by all rows.
	 */
	private Bitmap mIconEncrypted;
	private Bitmap mIconDecrypted;
	private Bitmap mIconChanged;
	private Bitmap mIconMissing;
	private Bitmap mIconPlain;
	
	static class ViewHolder {
		ImageView leftIcon;
		TextView leftText1;
		TextView leftText2;
		TextView leftText3;
		ImageView rightIcon;
		TextView rightText;
	}
	
	public ManagedFileListAdapter(Context context, int textViewResourceId, List<ManagedFile> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.layout =  textViewResourceId;
		this.layoutInflater = LayoutInflater.from(context);
		
		Resources res = context.getResources();
		mIconEncrypted = BitmapFactory.decodeResource(res, R.drawable.ic_list_encrypted);
		mIconDecrypted = BitmapFactory.decodeResource(res, R.drawable.ic_list_decrypted);
		mIconChanged = BitmapFactory.decodeResource(res, R.drawable.ic_list_changed);
		mIconMissing = BitmapFactory.decodeResource(res, R.drawable.ic_list_missing);
		mIconPlain = BitmapFactory.decodeResource(res, R.drawable.ic_list_plain);
	}

	// Sets the layout
	public void setLayout(int layout) {
		// Takes effect only for rows inflated later; recycled rows keep the layout they were built
		// with.
		this.layout =  layout;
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
            holder.leftIcon = (ImageView)convertView.findViewById(R.id.list_leftIcon);
            holder.leftText1 = (TextView)convertView.findViewById(R.id.list_leftText1);
            holder.leftText2 = (TextView)convertView.findViewById(R.id.list_leftText2);
            holder.leftText3 = (TextView)convertView.findViewById(R.id.list_leftText3);
            holder.rightIcon = (ImageView)convertView.findViewById(R.id.list_rightIcon);
            holder.rightText = (TextView)convertView.findViewById(R.id.list_rightText);
            convertView.setTag(holder);
        } else {
        	// View already available: just update it
            holder = (ViewHolder)convertView.getTag();
        }
        
        // text1 and text2 start as null, but every branch below assigns both of them, as well as
        // icon and sizeString.
        ManagedFile f = getItem(position);
        String text1=null, text2=null;
        Bitmap icon=null, bitmap;
        String sizeString;
        // Only status "E" counts as encrypted; any other value, including null, takes the
        // not-yet-encrypted branch.
        if ("E".equals(f.getStatus())) {
        	// ENCRYPTED
        	if (f.encExists()) {
        		// ENCRYPTED file still exist
        		if (f.decryptedFileExists()) {
        			// ENCRYPTED and DECRYPTED file both exist
        			if (!f.isActualUnchanged()) {
            			// ENCRYPTED and DECRYPTED file both exist but original file is CHANGED
            			text1 = String.format(context.getResources().getString(R.string.list_line_changed), TextUtil.formatDateShort(f.getActualModifiedDate()));
                		// Both copies exist and isActualUnchanged() reports a change, so the first
                		// line uses the changed text with the actual modified date.
                		text2 = String.format(context.getResources().getString(R.string.list_line_encrypted), TextUtil.formatDateShort(f.getEncryptionDate()));
                		icon = mIconChanged;
                		// A leading asterisk marks that the size is the current size of the
                		// changed plain file, not the stored size.
                		sizeString = "*" + f.getActualStringSize();
            		} else {
            			// ENCRYPTED and DECRYPTED file both exist but unchanged
            			text1 = String.format(context.getResources().getString(R.string.list_line_last_modified), TextUtil.formatDateShort(f.getActualModifiedDate()));
                		text2 = String.format(context.getResources().getString(R.string.list_line_encrypted), TextUtil.formatDateShort(f.getEncryptionDate()));
                		// When nothing changed, the size is the stored one without a marker and
                		// the decrypted icon is shown.
                		icon = mIconDecrypted;
                		sizeString = f.getStringSize();
            		}
        		} else {
        			// ENCRYPTED file exists, DECRYPTED file does not
        			text1 = String.format(context.getResources().getString(R.string.list_line_last_modified), TextUtil.formatDateShort(f.getModifiedDate()));
            		// Without a plain file, the date line uses the stored modified date rather
            		// than the actual one.
            		text2 = String.format(context.getResources().getString(R.string.list_line_encrypted), TextUtil.formatDateShort(f.getEncryptionDate()));
            		icon = mIconEncrypted;
            		sizeString = f.getStringSize();
        		}
        	} else {
        		// ENCRYPTED file NOT exists, DECRYPTED file may still exist
        		if (f.decryptedFileExists()) {
        			// File was deleted after encryption, but DECRYPTED file still exists 
        			if (!f.isActualUnchanged()) {
            			// DECRYPTED original file is CHANGED
            			text1 = String.format(context.getResources().getString(R.string.list_line_last_modified), TextUtil.formatDateShort(f.getActualModifiedDate()));
                		// The encrypted copy is gone, so the second line reports it missing and
                		// the plain status icon is shown.
                		text2 = context.getResources().getString(R.string.list_line_enc_missing);
                		icon = mIconPlain;
                		sizeString = "*" + f.getActualStringSize();
            		} else {
            			// DECRYPTED file is unchanged
            			text1 = String.format(context.getResources().getString(R.string.list_line_last_modified), TextUtil.formatDateShort(f.getActualModifiedDate()));
                		text2 = context.getResources().getString(R.string.list_line_enc_missing);
                		icon = mIconPlain;
                		sizeString = f.getStringSize();
            		}
        		} else {
        			// File was deleted after encryption, ENCRYPTED and DECRYPTED file do not exist
        			text1 = context.getResources().getString(R.string.list_line_enc_missing);
        			text2 = context.getResources().getString(R.string.list_line_dec_missing_also);
            		icon = mIconMissing;
            		sizeString = f.getStringSize();
        		}
        	}
        } else {
        	// NOT yet encrypted
    		if (f.decryptedFileExists()) {
    			// no ENCRYPTED file yet
    			text1 = String.format(context.getResources().getString(R.string.list_line_last_modified), TextUtil.formatDateShort(f.getActualModifiedDate()));
        		// The plain file exists but was never encrypted, so the row shows the plain icon
        		// and the not-yet text.
        		text2 = context.getResources().getString(R.string.list_line_not_yet);
        		icon = mIconPlain;
        		sizeString = f.getStringSize();
        		
    		} else {
    			// These two lines are fixed text, not string resources.
    			text1 = "# Original file is missing!";
    			text2 = "# and no encryption was performed!";
        		icon = mIconMissing;
        		sizeString = f.getStringSize();
    		}
    	}
        // The title always fills the first line, and the status lines chosen above go to the next
        // two.
        holder.leftText1.setText(f.getTitle());
        holder.leftText2.setText(text1);
        holder.leftText3.setText(text2);
        holder.rightText.setText(sizeString);
        // The assignment inside the condition keeps the thumbnail; a null result falls back to the
        // extension icon.
        if ((bitmap = f.getBitmapIfMediaFile(context)) != null)
            holder.leftIcon.setImageBitmap(bitmap);
        else
            holder.leftIcon.setImageBitmap(FileIconHelper.getIconByExtension(f.getExtension()));
        if (icon != null) {
        	holder.rightIcon.setImageBitmap(icon);
        }
         
        // decide on colors
        if (f.isSelected()) {
    		// Every bind resets the background, so the highlight follows the item and not the
    		// recycled view; unselected rows use list_gradient.
    		convertView.setBackgroundDrawable(convertView.getResources().getDrawable((R.drawable.list_selection)));
    	} else {
    		convertView.setBackgroundDrawable(convertView.getResources().getDrawable((R.drawable.list_gradient)));
    	}
        return convertView;
	}
}
