/*
 * Keeps a static table of list icons keyed by lower-case file extension, each decoded from a
 * drawable resource. init fills the table and the default icon. getIconByExtension looks an
 * extension up and falls back to the default icon. init must run before any lookup, because both
 * fields stay null until then.
 */
package com.dalletra.encmanlite.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.persistence.ManagedFolder;

import java.util.HashMap;
import java.util.Locale;

/**
 * Provides icons in native resolution for different file extension.
 */
public class FileIconHelper {

	/**
	 * Keys are lower-case extensions without a dot, and several keys can share one Bitmap
	 * instance.
	 */
	static HashMap<String, Bitmap> mIcons;
	static Bitmap mIconDefault;

	public static void init(final Resources resources) {
		mIconDefault = BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_default);
		// The table holds 37 keys once init finishes, so the map grows past this initial capacity
		// of 30.
		mIcons = new HashMap<String, Bitmap>(30);
		mIcons.put("apk", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_apk));
		mIcons.put("pdf", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_pdf));
		mIcons.put("txt", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_txt));
		mIcons.put("html", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_html));
		mIcons.put("xml", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_xml));
		mIcons.put("doc", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_doc));
		mIcons.put("rtf", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_rtf));
		mIcons.put("xls", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_xls));
		mIcons.put("ppt", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_ppt));
		mIcons.put("odt", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_odt));
		mIcons.put("ods", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_ods));
		mIcons.put("csv", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_csv));

		mIcons.put("jpg",  BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_jpg));
		mIcons.put("png",  BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_png));
		mIcons.put("aac",  BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_aac));
		mIcons.put("mp3",  BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_mp3));
		mIcons.put("m4a",  BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_m4a));
		mIcons.put("mpg",  BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_mpg));
		mIcons.put("mp4",  BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_mp4));
		mIcons.put("flv",  BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_flv));
		mIcons.put("swf",  BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_swf));
		mIcons.put("zip",  BitmapFactory.decodeResource(resources, R.drawable.ic_list_36_zip));

		mIcons.put("ecmbc", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_ecmbc));
		mIcons.put("ecmfl", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_ecmfl));
		mIcons.put("ecmth", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_ecmth));

		// These aliases reuse the Bitmap already decoded for a related key, so they must come
		// after the puts for html, xml, jpg, doc, xls, ppt and mpg. Placed earlier, they would
		// store null and those extensions would get the default icon.
		mIcons.put("htm",  mIcons.get("html"));
		mIcons.put("gpx",  mIcons.get("xml"));
		mIcons.put("jpeg", mIcons.get("jpg"));
		mIcons.put("docx", mIcons.get("doc"));
		mIcons.put("xlsx", mIcons.get("xls"));
		mIcons.put("pptx", mIcons.get("ppt"));
		mIcons.put("pps",  mIcons.get("ppt"));
		mIcons.put("ppsx", mIcons.get("ppt"));
		mIcons.put("mpeg", mIcons.get("mpg"));

		// Keys with a suffix, such as "ecmbc-ok", are not plain extensions, but getIconByExtension
		// still returns their icon when given the same key.
		mIcons.put("ecmbc-ok", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_ecmbc_ok));
		mIcons.put("ecmbc-err", BitmapFactory.decodeResource(resources,
				R.drawable.ic_list_36_ecmbc_err));
		mIcons.put(ManagedFolder.EXTENSION,
				BitmapFactory.decodeResource(resources,
						R.drawable.ic_list_36_folder));
	}

	public static Bitmap getIconByExtension(String extension) {

		Bitmap ret;
		// Lowering with Locale.ROOT makes "PDF" and "pdf" find the same entry in any device
		// language; a null extension throws here.
		ret = mIcons.get(extension.toLowerCase(Locale.ROOT));
		if (ret == null) {
			// Extensions with no entry get the default icon.
			ret = mIconDefault;
		}
		return ret;
	}

}
