/*
 * Drives the file browser through its context menu, options menu and buttons. Each test creates
 * files in external storage, runs firstStart and opens the browser on a folder, waiting for its
 * scan. The operations covered are folder navigation, rename, copy, move, delete, duplicate,
 * .nomedia and date sorting, plus the storage info page. Results are checked both on disk and in
 * the adapter rows. The helpers names, open and confirm read rows, enter a folder and answer the
 * folder-duplicate question.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.TextUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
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
        // The trip folder is kept to compare with the lastfolder result when the browser is left.
        File trip = storageFile("Pictures/trip/a.jpg", "jpeg").getParentFile();
        storageFile("Pictures/trip/notes.txt", "text");
        Activity managed = firstStart();
        // Here the browser starts from the menu without an open_dir extra, so the test waits only
        // for a first non-empty listing.
        managed.onOptionsItemSelected(optionsItem(managed, R.string.menu_add));
        BrowseFileSystem browser = next(managed);
        waitUntil(() -> browser.getListAdapter().getCount() > 0);
        // a new user's first browser tells how to use it
        assertEquals(browser.getString(R.string.alert_how_to_use_it),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Each open waits until the top line shows the entered folder; names come in adapter
        // order.
        open(browser, "Pictures");
        open(browser, "trip");
        assertEquals(Arrays.asList("a.jpg", "notes.txt"), names(browser));

        // The home icon sets a result naming the folder shown last.
        browser.findViewById(R.id.browse_top_homeIcon).performClick();
        assertEquals(trip.getAbsolutePath(), shadowOf(browser).getResultIntent().getStringExtra("lastfolder"));
    }

    @Test
    public void renamesCopiesAndDeletesAFile() throws Exception {
        File trip = storageFile("Pictures/trip/notes.txt", "text").getParentFile();
        BrowseFileSystem browser = openBrowser(firstStart(), trip).get();

        // The rename dialog's view is its EditText; the new name appears only after the rescan,
        // hence the wait.
        contextMenuAction(browser, position(browser, "notes.txt"), R.string.menu_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("plan.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> names(browser).contains("plan.txt"));
        assertFalse(new File(trip, "notes.txt").exists());

        // In move/copy mode the up arrow goes to the parent and copyHere copies, so the file then
        // exists in both folders.
        contextMenuAction(browser, position(browser, "plan.txt"), R.string.menu_move_copy);
        browser.findViewById(R.id.browse_up_leftIcon).performClick();
        waitForScan(browser, trip.getParentFile());
        browser.findViewById(R.id.browse_up_copyHere).performClick();
        waitUntil(() -> names(browser).contains("plan.txt"));
        File copy = new File(trip.getParentFile(), "plan.txt");
        assertEquals("text", new String(Files.readAllBytes(copy.toPath())));
        assertTrue(new File(trip, "plan.txt").exists());

        // Deleting asks for confirmation first; the row disappears only after the positive button
        // and a rescan.
        contextMenuAction(browser, position(browser, "plan.txt"), R.string.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !names(browser).contains("plan.txt"));
        assertFalse(copy.exists());
    }

    @Test
    public void addsAndRemovesNoMedia() throws Exception {
        // Registering the jpg mapping makes a.jpg resolve to image/jpeg in this test.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        File trip = storageFile("Pictures/trip/a.jpg", "jpeg").getParentFile();
        File noMedia = new File(trip, ".nomedia");
        BrowseFileSystem browser = openBrowser(firstStart(), trip.getParentFile()).get();

        // The toast reports success; waiting for the rescan keeps the row positions current for
        // the second context menu.
        contextMenuAction(browser, position(browser, "trip"), R.string.menu_folder_add_nomedia);
        assertTrue(noMedia.exists());
        assertEquals(browser.getString(R.string.alert_nomedia_add_ok), ShadowToast.getTextOfLatestToast());
        waitForScan(browser, trip.getParentFile());

        contextMenuAction(browser, position(browser, "trip"), R.string.menu_folder_remove_nomedia);
        assertFalse(noMedia.exists());
        assertEquals(browser.getString(R.string.alert_nomedia_remove_ok), ShadowToast.getTextOfLatestToast());
    }

    /** A rename onto a name that is taken is refused; the other file stays as it was. */
    @Test
    public void aRenameOntoAnExistingFileIsRefused() throws Exception {
        File trip = storageFile("Pictures/trip/notes.txt", "notes").getParentFile();
        File plan = storageFile("Pictures/trip/plan.txt", "plan");
        BrowseFileSystem browser = openBrowser(firstStart(), trip).get();

        contextMenuAction(browser, position(browser, "notes.txt"), R.string.menu_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("plan.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal shows only as a toast, and both files keep their names and content.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(browser.getString(R.string.alert_dialog_file_rename_exists, "plan.txt"), ShadowToast.getTextOfLatestToast());
        assertEquals("plan", new String(Files.readAllBytes(plan.toPath())));
        assertTrue(new File(trip, "notes.txt").exists());
    }

    /** Each confirmation names the folder it is about, also the second time. */
    @Test
    public void aSecondFolderDuplicateAsksAboutThatFolder() throws Exception {
        File a = storageFile("Docs/a/x.txt", "x").getParentFile();
        File b = storageFile("Docs/b/y.txt", "y").getParentFile();
        BrowseFileSystem browser = openBrowser(firstStart(), a.getParentFile()).get();

        // Each copy gets "(1)" after the folder name; confirm checks that the second question
        // names b and not a.
        contextMenuAction(browser, position(browser, "a"), R.string.menu_duplicate);
        confirm(browser, a);
        waitUntil(() -> names(browser).contains("a(1)"));
        contextMenuAction(browser, position(browser, "b"), R.string.menu_duplicate);
        confirm(browser, b);
        waitUntil(() -> names(browser).contains("b(1)"));
        assertTrue(new File(b.getParentFile(), "b(1)/y.txt").exists());
    }

    /** A confirmation left with Back is not shown again for the next file. */
    @Test
    public void aDeleteLeftWithBackAsksAboutTheNextFile() throws Exception {
        File a = storageFile("docs/a.txt", "a");
        File b = storageFile("docs/b.txt", "b");
        BrowseFileSystem browser = openBrowser(firstStart(), a.getParentFile()).get();

        contextMenuAction(browser, position(browser, "a.txt"), R.string.menu_delete);
        // Back dismisses the question without a choice, and the next delete must ask about b.txt.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        contextMenuAction(browser, position(browser, "b.txt"), R.string.menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.confirm_delete_file, b.getAbsolutePath()), shadowOf(confirm).getMessage().toString());
    }

    /** Sort by date holds for a folder opened afterwards. */
    @Test
    public void dateOrderHoldsAfterOpeningAFolder() throws Exception {
        File docs = storageFile("docs/b.txt", "b").getParentFile();
        // b.txt is older than a.txt (1.0e12 ms against 1.5e12 ms), so date order lists b first,
        // against name order.
        assertTrue(new File(docs, "b.txt").setLastModified(1000000000000L));
        assertTrue(storageFile("docs/a.txt", "a").setLastModified(1500000000000L));
        BrowseFileSystem browser = openBrowser(firstStart(), docs.getParentFile()).get();

        // The sort is chosen in the parent folder, before docs is opened.
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu_sort_by_date));
        open(browser, "docs");
        assertEquals(Arrays.asList("b.txt", "a.txt"), names(browser));
    }

    /** A file without extension is duplicated without a trailing dot. */
    @Test
    public void duplicatesAFileWithoutExtension() throws Exception {
        File docs = storageFile("docs/README", "read me").getParentFile();
        BrowseFileSystem browser = openBrowser(firstStart(), docs).get();

        // README has no dot, so "(1)" is appended to the whole name.
        contextMenuAction(browser, position(browser, "README"), R.string.menu_duplicate);
        waitUntil(() -> names(browser).size() == 2);
        assertEquals(Arrays.asList("README", "README(1)"), names(browser));
    }

    /** A folder can be moved into a sibling whose name begins with its own. */
    @Test
    public void movesAFolderIntoASiblingNamedLikeIt() throws Exception {
        // docs-old begins with "docs", yet it is a sibling; the move button must still show there,
        // and the move puts docs inside it.
        File docs = storageFile("work/docs/a.txt", "a").getParentFile();
        File old = new File(docs.getParentFile(), "docs-old");
        assertTrue(old.mkdirs());
        BrowseFileSystem browser = openBrowser(firstStart(), docs.getParentFile()).get();

        contextMenuAction(browser, position(browser, "docs"), R.string.menu_move_copy);
        open(browser, "docs-old");
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browse_up_moveHere).getVisibility());
        browser.findViewById(R.id.browse_up_moveHere).performClick();
        waitUntil(() -> names(browser).contains("docs"));
        assertTrue(new File(old, "docs/a.txt").exists());
    }

    /**
     * The storage info page is shown whole, also after the '#' of its table's colour, and tests
     * setting a file time also where an earlier run left its test file.
     */
    @Test
    public void theInfoPageIsShownWhole() throws Exception {
        // A file of this name, left in the storage root, must be gone after the info page has run
        // its file-time test.
        File leftover = storageFile("._encman_test_file_remove_if_found.txt", "");
        BrowseFileSystem browser = openBrowser(firstStart(), leftover.getParentFile()).get();
        SdInfoWindow info = openMenu(browser, R.string.menu_sdinfo);

        // The page is the last HTML loaded into the WebView; it must begin with the bytes of
        // assets/header.html, read relative to the working directory.
        String page = shadowOf((WebView) info.findViewById(R.id.control_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.startsWith(new String(Files.readAllBytes(new File("assets/header.html").toPath()), "UTF-8")));
        assertTrue(page, page.contains("Path details") && page.endsWith("</html>\n"));
        assertTrue(page.contains("<td>x</td></tr>"));
        assertFalse(leftover.exists());
    }

    /**
     * Each test folder holds one 1-byte file, so the expected message gets 0, 1 and the size text
     * for 1 byte.
     */
    private static void confirm(BrowseFileSystem browser, File folder) {
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.confirm_duplicate_folder, folder.getAbsolutePath(), 0, 1, TextUtil.sizeToString(1)),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A click on the folder's row; its content is shown. */
    private static void open(BrowseFileSystem browser, String name) {
        // The row's FileInfo gives the folder whose path waitForScan expects on the top line.
        int row = position(browser, name);
        File folder = ((FileInfo) browser.getListAdapter().getItem(row)).getFile();
        browser.getListView().performItemClick(null, row, row);
        waitForScan(browser, folder);
    }

    /**
     * The file names come in the adapter's order, as the screen lists them.
     */
    private static List<String> names(BrowseFileSystem browser) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = browser.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((FileInfo) adapter.getItem(i)).getFileName());
        return names;
    }
}
