package com.dalletra.encmanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.crypto.CryptoProvider;
import com.dalletra.encmanlite.persistence.DiskMatchEntry;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.PersistenceProvider;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The browser's filters, reached through the app's own start: unlock, managed files, add by
 * browser, filters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FilterListTest {

    private EncMan app;

    private final File parent = new File(Environment.getExternalStorageDirectory(), "docs");

    /** The app keeps its database, roots and key in statics, which outlive one test's sandbox. */
    @Before
    public void resetStatics() throws Exception {
        clear(PersistenceProvider.class, "_THIS");
        clear(FileIoHandling.class, "ROOT_INFOS", "ROOT_INFOS_WRITEABLE", "ROOT_INFOS_USEABLE", "ENC_ROOT_STRINGS", "DEC_ROOT_STRINGS");
        clear(FileSystemInfo.class, "DEFAULT_FS_FOR_ENC", "DEFAULT_FS_FOR_DEC", "EXT_KITKAT_WRITE_PROTECTED");
        clear(CryptoProvider.class, "MasterKeyHash", "MasterKeyHashCopy");
        UsageChecker.action(null);
    }

    @Test
    public void folderExcludeFilterHidesFolderUntilDeactivated() throws Exception {
        File folder = new File(parent, "filtered-out");
        assertTrue(folder.mkdirs());

        ActivityController<BrowseFileSystem> browser = openBrowser();
        assertTrue(shows(browser.get(), "filtered-out"));

        // A new folder-exclude filter for the folder
        ActivityController<FilterList> filters = openFilters(browser.get());
        filters.get().onOptionsItemSelected(optionsItem(filters.get(), R.string.menu_add));
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) editor.findViewById(R.id.control_editFilter_type)).setSelection(DiskMatchEntry.DIR_EXACT_EXCLUDE);
        ((EditText) editor.findViewById(R.id.control_editFilter_pattern)).setText("/filtered-out");
        ((EditText) editor.findViewById(R.id.control_editFilter_description)).setText("Test folder");
        editor.findViewById(R.id.control_editFilter_saveButton).performClick();
        backToBrowser(browser, filters);
        assertFalse(shows(browser.get(), "filtered-out"));

        // Deactivated through the entry's context menu
        filters = openFilters(browser.get());
        contextMenuAction(filters.get(), "Test folder", R.string.menu_deactivate_filter);
        backToBrowser(browser, filters);
        assertTrue(shows(browser.get(), "filtered-out"));
    }

    /*=============================================== helpers ============*/

    /** First start: set a key, then the managed files' "add" opens the browser on the folder. */
    private ActivityController<BrowseFileSystem> openBrowser() throws Exception {
        MasterKeyInput input = Robolectric.buildActivity(MasterKeyInput.class).setup().get();
        app = (EncMan) input.getApplication();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // first call
        input.masterKey.setText("secret77");
        input.onHandleOk(false);
        waitFor(() -> input.progressDialog == null);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL); // key accepted
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        ManagedFileBase managed = (ManagedFileBase) Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]).setup().get();

        managed.onOptionsItemSelected(optionsItem(managed, R.string.menu_add));
        Intent browse = shadowOf(managed).getNextStartedActivityForResult().intent;
        assertEquals(BrowseFileSystem.class.getName(), browse.getComponent().getClassName());
        browse.putExtra("open_dir", parent.getAbsolutePath());
        ActivityController<BrowseFileSystem> browser = Robolectric.buildActivity(BrowseFileSystem.class, browse).setup();
        waitForScan(browser.get());
        return browser;
    }

    private ActivityController<FilterList> openFilters(BrowseFileSystem browser) {
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu_filter));
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(FilterList.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, started.intent.getAction());
        return Robolectric.buildActivity(FilterList.class, started.intent).setup();
    }

    /** FilterList is left by back; the browser gets the result and resumes. */
    private void backToBrowser(ActivityController<BrowseFileSystem> browser, ActivityController<FilterList> filters)
            throws Exception {
        browser.pause().stop();
        filters.get().onBackPressed();
        filters.pause().stop().destroy();
        shadowOf(browser.get()).receiveResult(filters.getIntent(), Activity.RESULT_CANCELED, null);
        browser.restart().start().resume();
        waitForScan(browser.get());
    }

    /** Long-press on the entry's row, then the item of the context menu that opens. */
    private static void contextMenuAction(FilterList filters, String description, int titleRes) {
        ListView list = filters.getListView();
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            android.database.Cursor c = (android.database.Cursor) list.getItemAtPosition(i);
            if (description.equals(c.getString(5))) position = i;
        }
        assertTrue(position >= 0);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (filters.getString(titleRes).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                menu.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + filters.getString(titleRes));
    }

    /** Whether the browser lists a file or folder of that name. */
    private static boolean shows(BrowseFileSystem browser, String name) {
        ListAdapter adapter = browser.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((FileInfo) adapter.getItem(i)).getFileName())) return true;
        }
        return false;
    }

    /** The top line shows "scanning" during a scan and the folder's path once it is shown. */
    private void waitForScan(BrowseFileSystem browser) throws InterruptedException {
        TextView topInfo = (TextView) browser.findViewById(R.id.control_browse_top_info);
        waitFor(() -> parent.getAbsolutePath().equals(topInfo.getText().toString()));
    }

    private static MenuItem optionsItem(Activity activity, int titleRes) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + activity.getString(titleRes));
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the worker threads' results have arrived. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void clear(Class<?> c, String... fields) throws Exception {
        for (String name : fields) {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
