/*
 * Static helpers shared by the activities. The API-level flags are computed once at class load,
 * and the theme, menu and action bar helpers check them so that they do nothing, or fall back to
 * an older theme, on earlier platforms. The Context-based asset loader picks a locale-specific
 * HTML file and returns its text; the WebView variant calls it and displays the result. openViewer
 * and send build file intents and show a toast when no app can handle them, and the remaining
 * helpers handle the keyboard, screen metrics, the recent-apps flag and a thumbnail.
 */
package com.dalletra.encmanlite.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.persistence.FileIoHandling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class UiHelper
{
    public static final String  CHARSET  = "utf-8";

    public static final String  HTML_MIME = "text/html";

    /**
     * Evaluated once from SDK_INT when the class loads; the methods below branch on these instead
     * of querying the version each time.
     */
    public static final boolean HOLO     = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    public static final boolean HOLO_ICE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public static final boolean KITKAT   = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    public static final boolean LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Returns the version code of this app, or 0 on error.
     */
    public static int getVersionCode(Context context)
    {
        // Stays 0 when the package lookup throws, so callers must treat 0 as unknown.
        int versionCode = 0;
        try
        {
            versionCode = context.getPackageManager()
                                 .getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
        }
        catch (Exception e)
        {
            Log.e("encmanlite.UI","Error retrieving version code", e);
        }
        return versionCode;
    }

    public static String loadLanguageDependentAsset(Context context, String fileNameBody, String defaultValue)
    {
        String fileName, value = defaultValue;
        Locale loc = Locale.getDefault();
        // Matching uses ISO 639-2 three-letter codes. For a body "help", a German locale opens
        // "help-de.html", while any language other than the four listed opens "help.html".
        if (loc.getISO3Language().equals("deu"))
        {
            fileName = fileNameBody + "-de.html";
        }
        else if (loc.getISO3Language().equals("fra"))
        {
            fileName = fileNameBody + "-fr.html";
        }
        else if (loc.getISO3Language().equals("rus"))
        {
            fileName = fileNameBody + "-ru.html";
        }
        else if (loc.getISO3Language().equals("spa"))
        {
            fileName = fileNameBody + "-es.html";
        }
        else
        {
            fileName = fileNameBody + ".html";
        }
        InputStream in = null;
        try
        {
            in = context.getAssets().open(fileName);
        }
        catch (Exception e)
        {
            Log.e("encmanlite.UI","Error reading help", e);
        }
        // When the asset could not be opened, in stays null and the caller's default is returned
        // unchanged.
        if (in != null)
        {
            try
            {
                ByteArrayOutputStream ba = new ByteArrayOutputStream(4096);
                byte[] buf = new byte[4096];
                int rd;
                // Reads in 4096-byte chunks until read returns 0 or -1. value is replaced only
                // after the whole stream is read, so a failure midway still returns the default.
                while ((rd = in.read(buf)) > 0)
                {
                    ba.write(buf, 0, rd);
                }
                // The bytes are decoded as UTF-8, so the asset files must be stored in that
                // encoding.
                value = ba.toString(CHARSET);
            }
            catch (Exception e)
            {
                Log.e("encmanlite.UI","Error reading help", e);
            } finally
            {
                try
                {
                    // Close failures are ignored because the text has already been read or the
                    // default kept.
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return value;
    }

    public static void loadLanguageDependentAsset(WebView textControl, String fileNameBody, String defaultValue)
    {
        String value = defaultValue;
        try
        {
            // The Context variant already handles its own errors; this catch covers anything else
            // and keeps the default text, which the web view then shows with a null base URL.
            value = loadLanguageDependentAsset(textControl.getContext(), fileNameBody, defaultValue);
        }
        catch (Exception e)
        {
            Log.e("encmanlite.UI","Error loading " + fileNameBody, e);
        }
        // Load it into the web view
        textControl.loadDataWithBaseURL(null, value, HTML_MIME, CHARSET, null);
    }

    /**
     * Open a single file in a choosen viewer app. Returns false, if no viewer was found.
     */
    public static boolean openViewer(Activity act, String path, String mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI is built from the raw path with a file scheme and no encoding of special
        // characters.
        Uri data = Uri.parse("file://" + path);
        // The MIME type comes from the argument first, then text/plain if the app setting asks for
        // it, and otherwise is left unset so the system resolves by data alone.
        if (mimeType != null)
        {
            intent.setDataAndType(data, mimeType);
        }
        else if (EncMan.getInstance().treatFilesWithoutExtensionAsText)
        {
            intent.setDataAndType(data, "text/plain");
        }
        else
        {
            intent.setData(data);
        }
        try
        {
            act.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException ex)
        {
            String ext = FileIoHandling.getFileExtension(path);
            String msg;
            // The message shows the MIME type and extension when a type was given, only the
            // extension when there is one, and a generic text otherwise.
            if (mimeType != null)
            {
                msg = String.format(act.getResources().getString(R.string.alert_no_activity_mime), mimeType, ext);
            }
            else if (ext != null && ext.length() > 0)
            {
                msg = String.format(act.getResources().getString(R.string.alert_no_activity_ext), ext);
            }
            else
            {
                msg = act.getResources().getString(R.string.alert_no_activity_noext);
            }
            Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static void send(Activity act, String path, String mimeType)
    {
        // Starts the send intent directly, without a chooser, and shows a toast when no app
        // accepts it.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(mimeType);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        try
        {
            act.startActivity(sendIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(act, act.getResources().getString(R.string.alert_no_send_target), Toast.LENGTH_LONG).show();
        }
    }

    public static void hideSoftkeyboardImplicitOnly(Activity act, View v)
    {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY leaves the keyboard up if the user opened it explicitly, unlike
        // hideSoftkeyboard, which passes 0 and hides it regardless.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideSoftkeyboard(Activity act, View v)
    {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static DisplayMetrics getScreenMetrics(Activity act)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }

    // Uses FLAG_SECURE, so the content is not shown in the recent app list
    public static void tryToHideFromRecentApp(Activity activity)
    {
        // Below API 14 the flag is never set; the app setting dontHideAppFromRecentList also turns
        // it off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (!EncMan.getInstance().dontHideAppFromRecentList)
            {
                // Make this activity invisible from recent app list
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }


    public static boolean onCreateThumbnailOverwrite(Bitmap bitmap, Canvas canvas, Resources res)
    {
        boolean success = false;
        try
        {
            Bitmap myBitmap;
            // A landscape target gets the wide resource image; a square or portrait one gets the
            // tall image.
            if (bitmap.getWidth() > bitmap.getHeight())
                myBitmap = BitmapFactory.decodeResource(res, R.drawable.thumbnail_230x135);
            else
                myBitmap = BitmapFactory.decodeResource(res, R.drawable.thumbnail_195x325);

            // Stretch to the requested size
            Matrix matrix = new Matrix();
            // Each axis is scaled separately, so the aspect ratio is not kept. For example, a 300
            // by 200 target with a 150 by 50 image gives scales of 2 and 4.
            matrix.setScale((float) bitmap.getWidth() / (float) myBitmap.getWidth(), (float) bitmap.getHeight()
                    / (float) myBitmap.getHeight());
            canvas.drawBitmap(myBitmap, matrix, null);

            // Only reached when decoding and drawing did not throw; otherwise false tells the
            // caller no thumbnail was drawn.
            success = true;
        }
        catch (Exception e)
        {
            Log.e("encmanlite.UI","UiHelper.onCreateThumbnailOverwrite failed!", e);
            // NOOP: We are called to create a thumbnail and this has not worked
        }
        return success;
    }

    public static void showAsActionAlways(MenuItem miDetails, boolean withLabel)
    {
        // Below Honeycomb this does nothing; withLabel ORs in SHOW_AS_ACTION_WITH_TEXT. The two
        // methods that follow use the same pattern.
        if (HOLO)
        {
            if (withLabel)
            {
                miDetails.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            else
            {
                miDetails.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    public static void showAsActionIfRoom(MenuItem miDetails, boolean withLabel)
    {
        if (HOLO)
        {
            if (withLabel)
            {
                miDetails.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            else
            {
                miDetails.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    public static void showAsActionNever(MenuItem miDetails, boolean withLabel)
    {
        if (HOLO)
        {
            if (withLabel)
            {
                miDetails.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            else
            {
                miDetails.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    public static void setStyle(Activity activity, boolean isUseHomeButton)
    {
        // API 14 and up gets the Holo14 theme and the home-button setting, API 11 to 13 gets
        // Holo11 with no action bar change, and older platforms get the base theme.
        if (HOLO)
        {
            if (HOLO_ICE)
            {
                activity.setTheme(R.style.Theme_EncManHolo14);
                activity.getActionBar().setHomeButtonEnabled(isUseHomeButton);
            }
            else
            {
                activity.setTheme(R.style.Theme_EncManHolo11);
            }
        }
        else
        {
            activity.setTheme(R.style.Theme_EncMan);
        }
    }

    /**
     * Does nothing below API 14 or when the activity has no action bar. The home button is always
     * enabled, and isBackButton controls only the up arrow.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void setHomeButtonAsBack(Activity activity, boolean isBackButton)
    {
        if (HOLO_ICE)
        {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null)
            {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(isBackButton);
            }
        }
    }
}
