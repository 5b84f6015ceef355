package com.dalletra.encmanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The file system browser as the managed-files screen opens it, and the menus of list screens.
 */
public abstract class BrowserTest extends AppTest {

    /** The managed-files screen's "add" opens the browser, here on the given folder. */
    public static ActivityController<BrowseFileSystem> openBrowser(Activity managed, File dir) {
        managed.onOptionsItemSelected(optionsItem(managed, R.string.menu_add));
        Intent browse = shadowOf(managed).getNextStartedActivityForResult().intent;
        assertEquals(BrowseFileSystem.class.getName(), browse.getComponent().getClassName());
        browse.putExtra("open_dir", dir.getAbsolutePath());
        ActivityController<BrowseFileSystem> browser = Robolectric.buildActivity(BrowseFileSystem.class, browse).setup();
        waitForScan(browser.get(), dir);
        return browser;
    }

    /** The top line shows "scanning" during a scan and the folder's path once it is shown. */
    public static void waitForScan(BrowseFileSystem browser, File dir) {
        TextView topInfo = (TextView) browser.findViewById(R.id.control_browse_top_info);
        waitUntil(() -> dir.getAbsolutePath().equals(topInfo.getText().toString()));
    }

    /** The browser's row of the file or folder of that name, or -1. */
    public static int position(BrowseFileSystem browser, String name) {
        ListAdapter adapter = browser.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((FileInfo) adapter.getItem(i)).getFileName())) return i;
        }
        return -1;
    }

    /** Long-press on the row, then the item of the context menu that opens. */
    public static void contextMenuAction(ListActivity activity, int position, int titleRes) {
        ListView list = activity.getListView();
        list.setSelection(position);
        idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(titleRes).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                menu.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + activity.getString(titleRes));
    }

    public static MenuItem optionsItem(Activity activity, int titleRes) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + activity.getString(titleRes));
    }
}
