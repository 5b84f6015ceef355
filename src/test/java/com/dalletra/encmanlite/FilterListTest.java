/*
 * Robolectric tests that drive the file browser's filter screen and then check what the browser
 * lists. Each test creates folders on external storage, opens the browser through the app's first
 * start, and finds entries by name with position, where -1 means the entry is not listed.
 * openFilters starts FilterList from the browser's filter menu item and replays the recorded
 * intent into a real controller. backToBrowser returns to the browser in lifecycle order and waits
 * for a new scan, so the changed filters show in the listing.
 */
package com.dalletra.encmanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalletra.encmanlite.persistence.DiskMatchEntry;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The browser's filters, reached through the app's own start: unlock, managed files, add by
 * browser, filters.
 */
public class FilterListTest extends AppTest {

    @Test
    public void folderExcludeFilterHidesFolderUntilDeactivated() {
        File parent = new File(Environment.getExternalStorageDirectory(), "docs");
        assertTrue(new File(parent, "filtered-out").mkdirs());
        ActivityController<BrowseFileSystem> browser = openBrowser(firstStart(), parent);
        // This check proves the folder is listed before any filter exists, so the later -1 can
        // only come from the new filter.
        assertTrue(position(browser.get(), "filtered-out") >= 0);

        // A new folder-exclude filter for the folder
        ActivityController<FilterList> filters = openFilters(browser.get());
        // The add item opens an editor dialog, which is taken as the latest alert dialog, so no
        // other dialog may open between this call and the next line.
        filters.get().onOptionsItemSelected(optionsItem(filters.get(), R.string.menu_add));
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) editor.findViewById(R.id.control_editFilter_type)).setSelection(DiskMatchEntry.DIR_EXACT_EXCLUDE);
        ((EditText) editor.findViewById(R.id.control_editFilter_pattern)).setText("/filtered-out");
        ((EditText) editor.findViewById(R.id.control_editFilter_description)).setText("Test folder");
        editor.findViewById(R.id.control_editFilter_saveButton).performClick();
        // The browser does not see the saved filter until FilterList has returned its result and
        // the folder has been scanned again.
        backToBrowser(browser, filters, parent);
        assertEquals(-1, position(browser.get(), "filtered-out"));

        // Deactivated through the entry's context menu
        filters = openFilters(browser.get());
        // The entry is found by its description rather than a fixed row, because the list also
        // holds the default filters.
        contextMenuAction(filters.get(), entryPosition(filters.get(), "Test folder"), R.string.menu_deactivate_filter);
        backToBrowser(browser, filters, parent);
        assertTrue(position(browser.get(), "filtered-out") >= 0);
    }

    /** The default "Lost files" filter, /LOST.DIR/, hides the folder it names. */
    @Test
    public void defaultLostDirFilterHidesLostDir() {
        File storage = Environment.getExternalStorageDirectory();
        assertTrue(new File(storage, "LOST.DIR").mkdirs());
        // No filter is added in this test, so the -1 comes from the filters that exist after the
        // first start.
        assertEquals(-1, position(openBrowser(firstStart(), storage).get(), "LOST.DIR"));
    }

    private static ActivityController<FilterList> openFilters(BrowseFileSystem browser) {
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu_filter));
        // The browser starts FilterList for a result; the component and the ACTION_EDIT action are
        // checked before the intent is used to build the screen.
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(FilterList.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, started.intent.getAction());
        return Robolectric.buildActivity(FilterList.class, started.intent).setup();
    }

    /** FilterList is left by back; the browser gets the result, resumes and scans again. */
    private static void backToBrowser(ActivityController<BrowseFileSystem> browser,
                                      ActivityController<FilterList> filters, File dir) {
        // The steps follow a real return: the browser leaves the foreground, FilterList finishes
        // through back, its result reaches the browser, FilterList is torn down, and only then
        // does the browser restart and resume. waitForScan then waits for the rescan of dir, so
        // the position checks that follow see the new listing.
        browser.pause().stop();
        filters.get().onBackPressed();
        returnResult(browser.get(), filters.get());
        filters.pause().stop().destroy();
        browser.restart().start().resume();
        waitForScan(browser.get(), dir);
    }

    /**
     * Each row is read as a Cursor and its description column is compared, and the first match is
     * returned. If nothing matches, an AssertionError naming the description fails the test
     * instead of passing -1 on to contextMenuAction.
     */
    private static int entryPosition(FilterList filters, String description) {
        ListView list = filters.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (description.equals(((Cursor) list.getItemAtPosition(i)).getString(DiskMatchEntry.PROJECTION_LIST_DESCRIPTION))) {
                return i;
            }
        }
        throw new AssertionError("no entry " + description);
    }
}
