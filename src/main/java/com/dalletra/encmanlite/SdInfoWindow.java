/*
 * Shows a diagnostic HTML page about the device's storage roots in a WebView. onResume rebuilds
 * the whole page each time: a header asset chosen by locale, one table row per root from
 * FileIoHandling.getRootInfos, a footer asset, then two collapsible blocks with path and mount
 * dumps from MountPointLookup. onPause empties the WebView, so the page is built afresh on every
 * return. readHtml loads the assets and yields an empty string when one cannot be read.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.MountPointLookup;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

// ------------------------------------------------------------

public class SdInfoWindow extends Activity
{
	/**
	 * Used both to decode the asset files and to declare the encoding of the loaded page.
	 */
	private static final String								CHARSET									= "utf-8";
	private static final String								MIME										= "text/html";
	private static final String								LOGID										= "encmanlite.UI";
	private static final int									MENU_CANCEL							= 1;
	
	// Controls
	private WebView														textControl;
	private EncMan														app;

	// ------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		UiHelper.setStyle(this, true);
		super.onCreate(savedInstanceState);
		
		app = (EncMan)getApplication();
		setContentView(R.layout.sdinfo_window);
		textControl = (WebView) findViewById(R.id.control_content);
		textControl.getSettings().setBuiltInZoomControls(true);
		// JavaScript is on because the detail links call show() from their onclick handlers.
		textControl.getSettings().setJavaScriptEnabled(true);

		UiHelper.setHomeButtonAsBack(this, true);
		UiHelper.tryToHideFromRecentApp(this);
	}

	// ------------------------------------------------------------

	@Override
	protected void onResume()
	{
		super.onResume();
		// The UsageChecker check runs before putOnStack, so an activity that is killed here is
		// never put on the stack.
		if (UsageChecker.actionOnResume(this))
		{
			UsageChecker.killThisActivity(this);
			return;
		}		
		app.putOnStack(this);
		
		Locale loc = Locale.getDefault();
		String headerFile = "header.html";
		String footerFile = "footer.html";
		// ISO 639-2 three-letter codes pick translated header and footer files for German, French,
		// Russian and Spanish; any other language uses the default pair.
		if (loc.getISO3Language().equals("deu"))
		{
			headerFile = "header-de.html";
			footerFile = "footer-de.html";
		}
		else if (loc.getISO3Language().equals("fra"))
		{
			headerFile = "header-fr.html";
			footerFile = "footer-fr.html";
		}
		else if (loc.getISO3Language().equals("rus"))
		{
			headerFile = "header-ru.html";
			footerFile = "footer-ru.html";
		}
		else if (loc.getISO3Language().equals("spa"))
		{
			headerFile = "header-es.html";
			footerFile = "footer-es.html";
		}
		StringBuilder page = new StringBuilder();
		String header = readHtml(headerFile);
		// A missing asset yields an empty string, so the page is still built without it.
		String footer = readHtml(footerFile); 
		page.append(header);
		
		List<FileSystemInfo> roots = FileIoHandling.getRootInfos();

		// Output roots in reverse order
		for (int i = roots.size() - 1; i >= 0; i--)
		{
			FileSystemInfo r = roots.get(i);
			page.append("<tr>\n");
			page.append("<td>");
			page.append(r.getRoot());
			if (r.getAliases() != null)
			{
				// Each alias goes on its own line in the root cell, prefixed by a plus.
				for (String a : r.getAliases())
				{
					page.append("<br /> + ");
					page.append(a);
				}
			}
			page.append("</td>");
			page.append("<td>");
			page.append(r.getFsType());
			page.append("</td>");
			page.append("<td>");
			// Flag cells show x when set and a non-breaking space otherwise, so no cell is left
			// empty; the readable mark needs both exists and canRead.
			page.append((r.isExists() && r.isCanRead()) ? "x" : "&nbsp;");
			page.append("</td>");
			page.append("<td>");
			page.append((r.isCanWrite()) ? "x" : "&nbsp;");
			page.append("</td>");
			page.append("<td>");
			page.append(r.isKitkatWriteProtected() ? "x" : "&nbsp;");
			page.append("</td>");
			page.append("<td>");
			// Two markers share one cell: L for the lost directory flag and D for the Android data
			// directory flag, each replaced by a space when not set.
			page.append((r.isLostDir()) ? "L" : "&nbsp;");
			page.append((r.isAndroidDataDir()) ? "D" : "&nbsp;");
			page.append("</td>");
			page.append("<td>");
			page.append(r.isUsed() ? "x" : "&nbsp;");
			page.append("</td>");
			page.append("<td>");
			// The setModified column is filled only for roots in use, with the value of
			// allowsSetModified appended as text.
			page.append(r.isUsed() ? r.allowsSetModified() : "&nbsp;");
			page.append("</td>");

			page.append("</tr>\n");
		}

		page.append("</table>\n");
		
		page.append(footer);

		page.append("<hr />\n");
		// Each link names the id of the pre block that follows it, and that block starts with the
		// class hidden.
		page.append("<a onclick=\"javascript:show('dumpExternalDirs')\" href=\"#\">Path details</a>\n");
		page.append("<br />\n");
		page.append("<pre id=\"dumpExternalDirs\" class=\"hidden\">\n\n");
		MountPointLookup.dumpExternalFilesDirs(page, getApplicationContext());
		page.append("</pre>\n");

		page.append("<hr />\n");
		page.append("<a onclick=\"javascript:show('dumpMountPointInfos')\" href=\"#\">Mount details</a>\n");
		page.append("<br />\n");
		page.append("<pre id=\"dumpMountPointInfos\" class=\"hidden\">\n\n");
		MountPointLookup.dumpMountPointInfos(page);
		page.append("</pre>\n");

		page.append("</body>\n");
		page.append("</html>\n");
		// Loaded with no base URL and no history URL, declared as text/html in UTF-8.
		textControl.loadDataWithBaseURL(null, page.toString(), MIME, CHARSET, null);
	}

	// ------------------------------------------------------------

	@Override
	protected void onPause()
	{
		super.onPause();
		// Clears the page when leaving, so the next onResume shows freshly gathered data.
		textControl.loadData("", MIME, CHARSET);
	}

	// ----------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuItem menuCancel;
		// With Holo the cancel item becomes an action with the app's back icon; otherwise the
		// platform close icon is used.
		if (UiHelper.HOLO)
		{
			menuCancel = menu.add(0, MENU_CANCEL, 0, R.string.menu_cancel).setIcon(R.drawable.ic_menu_back_holo);
			UiHelper.showAsActionAlways(menuCancel, false);
		}
		else
		{
			menuCancel = menu.add(0, MENU_CANCEL, 0, R.string.menu_cancel).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		return true;
	}

	// ------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		UsageChecker.action(this);
		switch (item.getItemId())
		{
			case MENU_CANCEL:
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ------------------------------------------------------------

	protected String readHtml(String fileName)
	{
		// A failure to open the asset is logged and leaves in null, so the method returns an empty
		// string.
		InputStream in = null;
		String html = "";
		try
		{
			in = getAssets().open(fileName);
		}
		catch (Exception ex)
		{
			Log.e(LOGID, "Error reading " + fileName, ex);
		}
		
		if (in != null)
		{
			try
			{
				ByteArrayOutputStream ba = new ByteArrayOutputStream(4096);
				byte[] buf = new byte[4096];
				int rd;
				// Reads in 4096-byte chunks until read returns -1 at the end of the stream.
				while ((rd = in.read(buf)) > 0)
				{
					ba.write(buf, 0, rd);
				}
				// Decoding once, after all bytes are collected, keeps a UTF-8 character split
				// across two chunks intact; a read or decode error leaves html empty.
				html = new String(ba.toString(CHARSET));
			}
			catch (Exception ex)
			{
				Log.e(LOGID, "Error reading help", ex);
			}
			finally
			{
				try
				{
					// The stream is closed whether or not reading succeeded; an error on close is
					// ignored.
					in.close();
				}
				catch (IOException e)
				{
					// Nothing to be done here
				}
			}
		}
		
		return html;
	}
}
