/*
 * Renders each ManagedFile of the list as a row with a left icon, the file name, two status lines,
 * a size text, a right-side status icon and a background that shows selection. The constructor
 * decodes the status bitmaps once. getView reuses recycled rows through a ViewHolder kept in the
 * row's tag. It chooses the texts and the right icon with a decision tree: recursive totals for
 * folders, and status plus on-disk existence and change checks for files. setLayout only affects
 * rows inflated after the call, because recycled rows keep their views.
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
import com.dalletra.encmanlite.persistence.ManagedFolder;

import java.util.List;

public class ManagedTreeViewAdapter extends ArrayAdapter<ManagedFile>
{
	/**
	 * Kept so getView can read string resources and pass a context to getBitmapIfMediaFile.
	 */
	Context context;

	/**
	 * Layout resource inflated for new rows only; a recycled row keeps whatever layout it was
	 * built with.
	 */
	int layout;

	LayoutInflater layoutInflater;

	/**
	 * These bitmaps are decoded once in the constructor and shared by every row, so getView never
	 * decodes a status icon per row.
	 */
	private Bitmap mIconEncFolder;

	private Bitmap mIconEncrypted;

	private Bitmap mIconDecrypted;

	private Bitmap mIconChanged;

	private Bitmap mIconMissing;

	private Bitmap mIconPlain;

	private Bitmap mIconEmpty;

	public ManagedTreeViewAdapter(Context context, int layout, List<ManagedFile> obj)
	{
		super(context, layout, obj);
		this.context = context;
		this.layout = layout;
		layoutInflater = LayoutInflater.from(context);

		// Icons
		Resources res = context.getResources();
		mIconEncFolder = BitmapFactory.decodeResource(res, R.drawable.ic_list_36_folder_enc);
		mIconEncrypted = BitmapFactory.decodeResource(res, R.drawable.ic_list_encrypted);
		mIconDecrypted = BitmapFactory.decodeResource(res, R.drawable.ic_list_decrypted);
		mIconChanged = BitmapFactory.decodeResource(res, R.drawable.ic_list_changed);
		mIconMissing = BitmapFactory.decodeResource(res, R.drawable.ic_list_missing);
		mIconPlain = BitmapFactory.decodeResource(res, R.drawable.ic_list_plain);
		mIconEmpty = BitmapFactory.decodeResource(res, R.drawable.ic_list_empty);
	}

	/**
	 * Takes effect only for rows created after the call, since getView inflates only when no
	 * recycled view is passed in.
	 */
	public void setLayout(int layout)
	{
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder view;
		// A null convertView means the list has no row to recycle, so a new one is inflated and
		// its child views are looked up once.
		if (convertView == null)
		{
			// No parent is passed, so the row is not attached here; the list attaches the returned
			// view itself.
			convertView = layoutInflater.inflate(layout, null);

			view = new ViewHolder();
			view.leftIcon = (ImageView) convertView.findViewById(R.id.list_leftIcon);
			view.leftText1 = (TextView) convertView.findViewById(R.id.list_leftText1);
			view.leftText2 = (TextView) convertView.findViewById(R.id.list_leftText2);
			view.leftText3 = (TextView) convertView.findViewById(R.id.list_leftText3);
			view.rightIcon = (ImageView) convertView.findViewById(R.id.list_rightIcon);
			view.rightText = (TextView) convertView.findViewById(R.id.list_rightText);

			// Storing the holder in the tag lets later calls for this recycled row skip every
			// findViewById lookup.
			convertView.setTag(view);
		}
		else
		{
			view = (ViewHolder) convertView.getTag();
		}

		ManagedFile file = getItem(position);

		String line2;
		String line3;
		String line4;
		Bitmap rightIcon;
		// Folders show recursive totals; every other item goes through the per-file checks in the
		// else branch.
		if (file.isFolder())
		{
			ManagedFolder folder = (ManagedFolder) file;
			line2 = String.format(context.getResources().getString(R.string.list_line_last_modified), TextUtil.formatDateShort(folder.getActualModifiedDate()));
			line3 = String.format(context.getResources().getString(R.string.list_folder_files_managed_nn),
					folder.getNumFilesRec());
			line4 = folder.getTotalStringSizeRec();

			// Icon priority runs from problems, to decrypted-with-changes, to decrypted, to empty.
			// For example, 0 problem files, 3 decrypted and 1 changed gives the changed icon. A
			// single problem file wins over any decrypted count, and the changed count is only
			// consulted when something is decrypted.
			if (folder.getNumFilesProblemRec() > 0)
			{
				rightIcon = mIconMissing;
			}
			else if (folder.getNumFilesDecryptedRec() > 0)
			{
				if (folder.getNumFilesChangedRec() > 0)
					rightIcon = mIconChanged;
				else
					rightIcon = mIconDecrypted;
			}
			else
			{
				rightIcon = mIconEmpty;
			}
		}
		else
		{
			// The literal comes first in the comparison, so a null status falls through to the
			// else branch without an exception.
			if ("E".equals(file.getStatus()))
			{
				// Files with status "E" are classified by whether the encrypted file exists, then
				// whether the decrypted file exists, then whether it is unchanged; each of the
				// resulting cases sets all three texts and the icon.
				if (file.encExists())
				{
					if (file.decryptedFileExists())
					{
						if (file.isActualUnchanged())
						{
							// File found and decrypted file is unchanged
							rightIcon = mIconDecrypted;
							line2 = String.format(context.getResources().getString(R.string.list_line_last_modified),
									TextUtil.formatDateShort(file.getActualModifiedDate()));
							line3 = String.format(context.getResources().getString(R.string.list_line_encrypted),
									TextUtil.formatDateShort(file.getEncryptionDate()));
							line4 = file.getStringSize();
						}
						else
						{
							// File found, but decrypted file has changed
							rightIcon = mIconChanged;
							line2 = String.format(context.getResources().getString(R.string.list_line_changed),
									TextUtil.formatDateShort(file.getActualModifiedDate()));
							line3 = String.format(context.getResources().getString(R.string.list_line_encrypted),
									TextUtil.formatDateShort(file.getEncryptionDate()));
							// The "*" prefix marks that the shown size is the current on-disk size
							// rather than the stored one.
							line4 = "*" + file.getActualStringSize();
						}
					}
					else
					{
						// File and encrypted file found, but no decrypted file
						rightIcon = mIconEncrypted;
						// This case uses getModifiedDate rather than getActualModifiedDate, unlike
						// the cases where a decrypted file exists.
						line2 = String.format(context.getResources().getString(R.string.list_line_last_modified),
								TextUtil.formatDateShort(file.getModifiedDate()));
						line3 = String.format(context.getResources().getString(R.string.list_line_encrypted),
								TextUtil.formatDateShort(file.getEncryptionDate()));
						line4 = file.getStringSize();
					}
				}
				else
				{
					// No encrypted file found
					if (file.decryptedFileExists())
					{
						// Both outcomes use the plain icon; they differ only in the size text,
						// which is stored for an unchanged file and "*" plus the actual size for a
						// changed one.
						if (file.isActualUnchanged())
						{
							// No encrypted file found, but decrypted file is unchanged
							rightIcon = mIconPlain;
							line2 = String.format(context.getResources().getString(R.string.list_line_last_modified),
									TextUtil.formatDateShort(file.getActualModifiedDate()));
							line3 = context.getResources().getString(R.string.list_line_enc_missing);
							line4 = file.getStringSize();
						}
						else
						{
							// No encrypted file found, but decrypted file has changed
							rightIcon = mIconPlain;
							line2 = String.format(context.getResources().getString(R.string.list_line_last_modified),
									TextUtil.formatDateShort(file.getActualModifiedDate()));
							line3 = context.getResources().getString(R.string.list_line_enc_missing);
							line4 = "*" + file.getActualStringSize();
						}
					}
					else
					{
						// No encrypted file found, nor decrypted file found - big problem!
						rightIcon = mIconMissing;
						line2 = context.getResources().getString(R.string.list_line_enc_missing);
						line3 = context.getResources().getString(R.string.list_line_dec_missing_also);
						line4 = file.getStringSize();
					}
				}
			}
			else
			{
				// Covers every status other than "E", including null.
				if (file.decryptedFileExists())
				{
					// No status: Decrypted file seen
					rightIcon = mIconPlain;
					line2 = String.format(context.getResources().getString(R.string.list_line_last_modified),
							TextUtil.formatDateShort(file.getActualModifiedDate()));
					line3 = context.getResources().getString(R.string.list_line_not_yet);
					line4 = file.getStringSize();
				}
				else
				{
					rightIcon = mIconMissing;
					// These two lines are fixed text, not taken from string resources like the
					// other branches.
					line2 = "# Original file is missing!";
					line3 = "# and no encryption was performed!";
					line4 = file.getStringSize();
				}
			}
		}

		view.leftText1.setText(file.getFileName());
		view.leftText2.setText(line2);
		view.leftText3.setText(line3);
		view.rightText.setText(line4);

		// file icon
		if (file.isFolder())
		{
			view.leftIcon.setImageBitmap(mIconEncFolder);
		}
		else
		{
			// A media file gets its own bitmap as the left icon; when that call returns null, the
			// icon comes from the file extension.
			Bitmap iBmp = file.getBitmapIfMediaFile(context);
			if (iBmp != null)
			{
				view.leftIcon.setImageBitmap(iBmp);
			}
			else
			{
				view.leftIcon.setImageBitmap(FileIconHelper.getIconByExtension(file.getExtension()));
			}
		}

		// Right side icon
		if (rightIcon != null)
		{
			view.rightIcon.setImageBitmap(rightIcon);
		}

		// Selection
		if (file.isSelected())
		{
			// The background is set in both branches so that a recycled row never keeps the
			// selection look of the item it showed before.
			convertView
					.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.list_selection));
		}
		else
		{
			convertView
					.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.list_gradient));
		}

		return convertView;
	}

	/**
	 * Holds the six child views of one row so that recycled rows can be filled without searching
	 * the view tree.
	 */
	static class ViewHolder
	{
		ImageView leftIcon;

		TextView leftText1;

		TextView leftText2;

		TextView leftText3;

		ImageView rightIcon;

		TextView rightText;
	}
}
