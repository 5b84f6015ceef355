package com.dalletra.encmanlite.persistence;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.FolderInfo;
import com.dalletra.encmanlite.common.ResultAndInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Media helper: thumbnails, files shared into the app, and the media index of the system.
 */
public class ImageHelper
{
	private static final String TAG = "encmanlite.Image";

	/** The folder below the app's files folder that receives shared content */
	private static final String RECEIVED = "received";

	/**
	 * The thumbnail as bytes, stored encrypted next to the encrypted file.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * @return null, if the bytes are no picture.
	 */
	public static Bitmap byteArrayToBitmap(byte[] bytes)
	{
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * @return a small preview of the picture, or null, if there is none.
	 */
	public static Bitmap getThumbnailBitmapForImage(Context context, String path)
	{
		try {
			return ThumbnailUtils.createImageThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
		} catch (Exception e) {
			Log.w(TAG, "No thumbnail for " + path, e);
			return null;
		}
	}

	/**
	 * @return a small preview of the video, or null, if there is none.
	 */
	public static Bitmap getThumbnailBitmapForVideo(Context context, String path)
	{
		try {
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
		} catch (Exception e) {
			Log.w(TAG, "No thumbnail for " + path, e);
			return null;
		}
	}

	/**
	 * @return the thumbnail file of the media index for the picture, or null.
	 */
	public static String getThumbPathOfImage(ContentResolver cr, String path)
	{
		return getThumbPath(cr, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID);
	}

	/**
	 * @return the thumbnail file of the media index for the video, or null.
	 */
	public static String getThumbPathOfVideo(ContentResolver cr, String path)
	{
		return getThumbPath(cr, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.VIDEO_ID);
	}

	private static String getThumbPath(ContentResolver cr, String path, Uri mediaUri, Uri thumbUri, String idColumn)
	{
		String id = queryFirst(cr, mediaUri, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, path);
		return id == null ? null : queryFirst(cr, thumbUri, MediaStore.MediaColumns.DATA, idColumn, id);
	}

	/**
	 * @return the column of the first row where whereColumn is value, or null.
	 */
	private static String queryFirst(ContentResolver cr, Uri uri, String column, String whereColumn, String value)
	{
		Cursor c = null;
		try {
			c = whereColumn == null ? cr.query(uri, new String[]{column}, null, null, null)
					: cr.query(uri, new String[]{column}, whereColumn + "=?", new String[]{value}, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			Log.w(TAG, "Query failed: " + uri, e);
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * A file shared into the app: a file URI gives that file; a content URI gives the file
	 * behind it, or else a copy of its content in the app's received folder.
	 * @return null, if no existing file can be derived.
	 */
	public static FileInfo getFileInfoFromURI(Context context, Uri uri)
	{
		File file = null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			file = new File(uri.getPath());
		} else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			ContentResolver cr = context.getContentResolver();
			String path = queryFirst(cr, uri, MediaStore.MediaColumns.DATA, null, null);
			if (path != null && new File(path).canRead()) {
				file = new File(path);
			} else {
				String name = queryFirst(cr, uri, OpenableColumns.DISPLAY_NAME, null, null);
				file = copyToReceived(context, uri, name != null ? name : uri.getLastPathSegment());
			}
		}
		return file != null && file.isFile() ? new FileInfo(file) : null;
	}

	private static File copyToReceived(Context context, Uri uri, String name)
	{
		File target = new File(getReceivedDirectory(), new File(name).getName());
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			ResultAndInfo<Long> r = FileIoHandling.copy(in, uri.toString(), target);
			return r.isOK() ? target : null;
		} catch (Exception e) {
			Log.e(TAG, "Cannot receive " + uri, e);
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				Log.w(TAG, "Close failed: " + uri, e);
			}
		}
	}

	/**
	 * The folder of the copies, in the app's files folder of the default file system.
	 */
	private static File getReceivedDirectory()
	{
		File dir = new File(FileSystemInfo.DEFAULT_FS_FOR_DEC.getMyAndroidDataFilesDirFile(), RECEIVED);
		dir.mkdirs();
		return dir;
	}

	/**
	 * True for a copy that getFileInfoFromURI made of shared content.
	 */
	public static boolean isInTheAppReceivedDirectory(Context context, File file)
	{
		return getReceivedDirectory().equals(file.getAbsoluteFile().getParentFile());
	}

	/**
	 * Tells the media index about a new file.
	 */
	public static void onMediaAdded(Context context, String path)
	{
		new SingleMediaScanner(context, path);
	}

	/**
	 * Tells the media index about the media files of a new folder.
	 */
	public static void onMediaAdded(Context context, FolderInfo folderInfo)
	{
		new SingleMediaScanner(context, folderInfo);
	}

	/**
	 * A changed file gets a new entry and thumbnail in the media index.
	 */
	public static void onMediaChanged(Context context, FileInfo fileInfo)
	{
		onMediaRemoved(context, fileInfo);
		onMediaAdded(context, fileInfo.getFilePath());
	}

	public static void onMediaRemoved(Context context, FileInfo fileInfo)
	{
		onMediaRemoved(context, fileInfo.getFilePath(), fileInfo.isImage(), fileInfo.isVideo());
	}

	public static void onMediaRemoved(Context context, ManagedFile managedFile)
	{
		onMediaRemoved(context, managedFile.getAccessibleFilePath(), managedFile.isImage(), managedFile.isVideo());
	}

	/**
	 * Drops the file from the media index. With hardThumbnailRemoval the plaintext thumbnail
	 * is wiped too.
	 */
	private static void onMediaRemoved(Context context, String path, boolean image, boolean video)
	{
		ContentResolver cr = context.getContentResolver();
		if (EncMan.getInstance().hardThumbnailRemoval && (image || video)) {
			String thumbPath = video ? getThumbPathOfVideo(cr, path) : getThumbPathOfImage(cr, path);
			if (thumbPath != null)
				FileIoHandling.wipeAndDelete(thumbPath, EncMan.DEFAULT_WIPE);
		}
		try {
			cr.delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		} catch (Exception e) {
			Log.w(TAG, "Media index not updated for " + path, e);
		}
	}
}
