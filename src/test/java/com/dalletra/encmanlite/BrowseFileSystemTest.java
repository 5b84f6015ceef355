package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.TextUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file system browser as "add files" on the managed-files screen opens it.
 */
public class BrowseFileSystemTest extends AppTest {

    @Test
    public void browsesIntoAFolderAndSeesItsFiles() throws Exception {
        File trip = storageFile("Pictures/trip/a.jpg", "jpeg").getParentFile();
        storageFile("Pictures/trip/notes.txt", "text");
        Activity managed = firstStart();
        BrowseFileSystem browser = addFiles(managed);

        open(browser, "Pictures");
        open(browser, "trip");
        assertEquals(Arrays.asList("a.jpg", "notes.txt"), names(browser));

        browser.findViewById(R.id.browse_top_homeIcon).performClick();
        assertEquals(trip.getAbsolutePath(), shadowOf(browser).getResultIntent().getStringExtra("lastfolder"));
    }

    @Test
    public void renamesCopiesAndDeletesAFile() throws Exception {
        File trip = storageFile("Pictures/trip/notes.txt", "text").getParentFile();
        BrowseFileSystem browser = addFiles(firstStart());
        open(browser, "Pictures");
        open(browser, "trip");

        contextItem(browser, "notes.txt", R.string.menu_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("plan.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> names(browser).contains("plan.txt"));
        assertFalse(new File(trip, "notes.txt").exists());

        contextItem(browser, "plan.txt", R.string.menu_move_copy);
        browser.findViewById(R.id.browse_up_leftIcon).performClick();
        waitFor(browser, trip.getParentFile());
        browser.findViewById(R.id.browse_up_copyHere).performClick();
        File copy = new File(trip.getParentFile(), "plan.txt");
        waitUntil(() -> names(browser).contains("plan.txt"));
        assertEquals("text", new String(java.nio.file.Files.readAllBytes(copy.toPath())));
        assertTrue(new File(trip, "plan.txt").exists());

        contextItem(browser, "plan.txt", R.string.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !names(browser).contains("plan.txt"));
        assertFalse(copy.exists());
    }

    @Test
    public void addsAndRemovesNoMedia() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        File noMedia = new File(storageFile("Pictures/trip/a.jpg", "jpeg").getParentFile(), ".nomedia");
        BrowseFileSystem browser = addFiles(firstStart());
        open(browser, "Pictures");

        contextItem(browser, "trip", R.string.menu_folder_add_nomedia);
        assertTrue(noMedia.exists());
        assertEquals(browser.getString(R.string.alert_nomedia_add_ok), ShadowToast.getTextOfLatestToast());

        contextItem(browser, "trip", R.string.menu_folder_remove_nomedia);
        assertFalse(noMedia.exists());
        assertEquals(browser.getString(R.string.alert_nomedia_remove_ok), ShadowToast.getTextOfLatestToast());
    }

    /** Each confirmation names the folder it is about, also the second time. */
    @Test
    public void aSecondFolderDuplicateAsksAboutThatFolder() throws Exception {
        File a = storageFile("Docs/a/x.txt", "x").getParentFile();
        File b = storageFile("Docs/b/y.txt", "y").getParentFile();
        BrowseFileSystem browser = addFiles(firstStart());
        open(browser, "Docs");

        contextItem(browser, "a", R.string.menu_duplicate);
        confirm(browser, a);
        waitUntil(() -> names(browser).contains("a(1)"));
        contextItem(browser, "b", R.string.menu_duplicate);
        confirm(browser, b);
        waitUntil(() -> names(browser).contains("b(1)"));
        assertTrue(new File(b.getParentFile(), "b(1)/y.txt").exists());
    }

    private static void confirm(BrowseFileSystem browser, File folder) {
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.confirm_duplicate_folder, folder.getAbsolutePath(), 0, 1, TextUtil.sizeToString(1)),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** "Add files" in the managed-files screen's options menu, then the browser it starts. */
    private static BrowseFileSystem addFiles(Activity managed) {
        shadowOf(managed).clickMenuItem(android.view.Menu.FIRST + 41);
        BrowseFileSystem browser = next(managed);
        waitUntil(() -> browser.getListAdapter().getCount() > 0);
        return browser;
    }

    /** A click on the folder's row; its content is shown. */
    private static void open(BrowseFileSystem browser, String name) {
        File folder = ((FileInfo) browser.getListAdapter().getItem(row(browser, name))).getFile();
        browser.getListView().performItemClick(null, row(browser, name), row(browser, name));
        waitFor(browser, folder);
    }

    /** The top line names the folder once its scan is shown. */
    private static void waitFor(BrowseFileSystem browser, File folder) {
        TextView top = (TextView) browser.findViewById(R.id.control_browse_top_info);
        waitUntil(() -> folder.getAbsolutePath().equals(top.getText().toString()));
    }

    private static List<String> names(BrowseFileSystem browser) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = browser.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((FileInfo) adapter.getItem(i)).getFileName());
        return names;
    }

    private static int row(BrowseFileSystem browser, String name) {
        int row = names(browser).indexOf(name);
        assertTrue("no row " + name, row >= 0);
        return row;
    }

    /** Long-press on the row, then the item of the context menu that opens. */
    private static void contextItem(BrowseFileSystem browser, String name, int titleRes) {
        ListView list = browser.getListView();
        int position = row(browser, name);
        list.setSelection(position);
        idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (browser.getString(titleRes).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                menu.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + browser.getString(titleRes));
    }
}
