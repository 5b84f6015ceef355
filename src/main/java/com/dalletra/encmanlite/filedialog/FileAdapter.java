/*
 * Binds a list of File objects to rows of a file-chooser list, choosing between two row layouts.
 * getView inflates or reuses a row, caching its child views in a ViewHolder kept as the row's tag,
 * then fills it according to the kind of file. Key files get the detailed keyfile layout, with
 * three text lines on each side, filled from their ManagedFile source. Folders get the configured
 * layout. The FileSelectListener decides which selection icon each key file shows.
 */
package com.dalletra.encmanlite.filedialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.persistence.KeyFile;
import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.ui.FileIconHelper;

import java.io.File;
import java.util.List;

/**
 * Specialised list View Adapter to support flexible selections, and even directories
 */

public class FileAdapter extends ArrayAdapter<File> {

    /**
     * Layout resource for rows that are not key files; a change through setLayout only affects
     * rows inflated after it.
     */
    int                     layout;
    /**
     * Asked for every key file row whether the file may be selected and whether it currently is,
     * to pick the right-hand icon.
     */
    FileSelectListener      fileSelectListener;
    LayoutInflater          layoutInflater;

    /**
     * The inflater is created once from the context and reused for every row that getView must
     * build.
     */
    public FileAdapter(Context activity, int layout, List<File> files, FileSelectListener fileSelectListener) {
        super(activity, layout, files);
        this.layout = layout;
        this.fileSelectListener = fileSelectListener;
        this.layoutInflater = LayoutInflater.from(activity);
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * A recycled convertView is reused only if its root id matches the kind of file; otherwise a
     * new row is inflated and a fresh ViewHolder is attached as its tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        File file = getItem(position);
        // Key files use the detailed keyfile layout, all other files use the configured layout
        if (convertView == null || convertViewWrong(convertView, file)) {
            if (file instanceof KeyFile) {
                convertView = layoutInflater.inflate(R.layout.keyfile_item, null);
                viewHolder = new ViewHolder();
                viewHolder.leftIcon = (ImageView)convertView.findViewById(R.id.fileList_leftIcon);
                viewHolder.leftText1 = (TextView)convertView.findViewById(R.id.fileList_leftText1);
                viewHolder.leftText2 = (TextView)convertView.findViewById(R.id.fileList_leftText2);
                viewHolder.leftText3 = (TextView)convertView.findViewById(R.id.fileList_leftText3);
                viewHolder.rightText1 = (TextView)convertView.findViewById(R.id.fileList_rightText1);
                viewHolder.rightText2 = (TextView)convertView.findViewById(R.id.fileList_rightText2);
                viewHolder.rightText3 = (TextView)convertView.findViewById(R.id.fileList_rightText3);
                viewHolder.rightIcon = (ImageView)convertView.findViewById(R.id.fileList_rightIcon);
                convertView.setTag(viewHolder);
            } else {
                convertView = layoutInflater.inflate(layout, null);
                viewHolder = new ViewHolder();
                viewHolder.leftIcon = (ImageView)convertView.findViewById(R.id.fileList_leftIcon);
                viewHolder.leftText1 = (TextView)convertView.findViewById(R.id.fileList_leftText1);
                // The plain layout has only one text per side, so these stay null;
                // fillDataForFolder touches only leftText1, rightText1 and the icons, and key
                // files always get the keyfile layout where all six texts exist.
                viewHolder.leftText2 = null;
                viewHolder.leftText3 = null;
                viewHolder.rightText1 = (TextView)convertView.findViewById(R.id.fileList_rightText1);
                viewHolder.rightText2 = null;
                viewHolder.rightText3 = null;
                viewHolder.rightIcon = (ImageView)convertView.findViewById(R.id.fileList_rightIcon);
                convertView.setTag(viewHolder);
            }
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // Records which file the reused holder now shows, since the same holder is carried over
        // between positions.
        viewHolder.file = file;
        // Only key files and directories have their texts and icons set by this adapter.
        if (file instanceof KeyFile)
            fillDataForKeyFile(viewHolder, (KeyFile)file);
        else if (file.isDirectory())
            fillDataForFolder(viewHolder, file);
        return convertView;
    }

    /**
     * True when the row cannot be reused: a file_item row for a KeyFile, or any other row for a
     * non-key file. For example, a row inflated from keyfile_item and then offered for a folder
     * returns true, so a new row is inflated.
     */
    boolean convertViewWrong(View convertView, File file) {
        return convertView.getId() == R.id.file_item ? file instanceof KeyFile : !(file instanceof KeyFile);
    }

    void fillDataForFolder(ViewHolder viewHolder, File file) {
        Resources res = getContext().getResources();
        // The trailing slash marks the entry as a folder, so a folder named docs is shown as
        // docs/.
        viewHolder.leftText1.setText(file.getName()+"/");
        viewHolder.rightText1.setText(TextUtil.formatDateShort(file.lastModified()));
        // Names beginning with a dot, such as .cache, get the hidden-folder icon.
        viewHolder.leftIcon.setImageBitmap(BitmapFactory.decodeResource(res,
                file.getName().startsWith(".") ? R.drawable.ic_list_36_hiddenfolder : R.drawable.ic_list_36_folder));
        // Folders always show the no-select icon; only key files can show a selection state.
        viewHolder.rightIcon.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.ic_list_36_noselect));
    }

    void fillDataForKeyFile(ViewHolder viewHolder, KeyFile keyFile) {
        Resources res = getContext().getResources();
        ManagedFile managedFile = keyFile.getManagedFileSource();
        // A null source means the key file's managed data is not available; the else branch shows
        // the decrypt-failed text instead.
        if (managedFile != null) {
            // State text for the second right column
            String text3;
            // Maps the key file's state to a label shown in rightText2; any state without a case
            // is shown as "-".
            switch (keyFile.getState()) {
                case KeyFile.STATE_modified_in_database:
                    text3 = res.getString(R.string.state_modified_in_database);
                    break;
                case KeyFile.STATE_older_as_database:
                    text3 = res.getString(R.string.state_older_as_database);
                    break;
                case KeyFile.STATE_not_in_database:
                    text3 = res.getString(R.string.state_not_in_database);
                    break;
                case KeyFile.STATE_newer_as_database:
                    text3 = res.getString(R.string.state_newer_as_database);
                    break;
                default:
                    text3 = "-";
                    break;
            }
            // Append '[V0]' when in older version
            if (keyFile.isOldVersion())
                text3 += " [V0]";

            // Left column holds name, decryption root and file path; right column holds
            // modification date, state label and encryption date.
            viewHolder.leftText1.setText(keyFile.getName());
            viewHolder.leftText2.setText(managedFile.getDecryptionRoot());
            viewHolder.leftText3.setText(managedFile.getFilePath());
            viewHolder.rightText1.setText(TextUtil.formatDateShort(keyFile.lastModified()));
            viewHolder.rightText2.setText(text3);
            viewHolder.rightText3.setText(TextUtil.formatDateShort(managedFile.getEncryptionDate()));

            viewHolder.leftIcon.setImageBitmap(FileIconHelper.getIconByExtension(keyFile.getExtension()));

            // Three icons: selected, selectable but not selected, or not selectable.
            if (fileSelectListener.fileCanBeSelected(keyFile)) {
                if (fileSelectListener.fileIsSelected(keyFile))
                    viewHolder.rightIcon.setImageBitmap(BitmapFactory.decodeResource(res,
                            R.drawable.ic_list_36_mselected));
                else
                    viewHolder.rightIcon.setImageBitmap(BitmapFactory.decodeResource(res,
                            R.drawable.ic_list_36_mselect));
            } else {
                viewHolder.rightIcon.setImageBitmap(BitmapFactory.decodeResource(res,
                        R.drawable.ic_list_36_noselect));
            }
        } else {
            // The unused texts are set to empty strings so a recycled row does not keep values
            // from the file it showed before.
            viewHolder.leftText1.setText(keyFile.getName());
            viewHolder.leftText2.setText(res.getString(R.string.state_decrypt_failed));
            viewHolder.leftText3.setText("");
            viewHolder.rightText1.setText(TextUtil.formatDateShort(keyFile.lastModified()));
            viewHolder.rightText2.setText("");
            viewHolder.rightText3.setText("");

            viewHolder.leftIcon.setImageBitmap(FileIconHelper.getIconByExtension(keyFile.getExtension()));

            if (fileSelectListener.fileCanBeSelected(keyFile)) {
                if (fileSelectListener.fileIsSelected(keyFile))
                    viewHolder.rightIcon.setImageBitmap(BitmapFactory.decodeResource(res,
                            R.drawable.ic_list_36_mselected));
                else
                    viewHolder.rightIcon.setImageBitmap(BitmapFactory.decodeResource(res,
                            R.drawable.ic_list_36_mselect));
            } else {
                viewHolder.rightIcon.setImageBitmap(BitmapFactory.decodeResource(res,
                        R.drawable.ic_list_36_noselect));
            }
        }
    }

    /**
     * Caches the child views of a row so that reusing a row skips the findViewById lookups.
     */
    static class ViewHolder {
        File        file;
        ImageView   leftIcon;
        ImageView   rightIcon;
        TextView    leftText1;
        TextView    leftText2;
        TextView    leftText3;
        TextView    rightText1;
        TextView    rightText2;
        TextView    rightText3;
    }
}
