/*
 * Tests that drive the managed-files list, the file browser and the encrypt screens under
 * Robolectric, and shares sent into the locked app through the key screen. Each test writes files
 * with storageFile and starts the app with firstStart. It then opens the browser on a folder and
 * starts an encrypt screen from a context menu or options item. Pressing save runs the encryption,
 * and the result is handed back to the browser and then to the list. The EncMan singleton and its
 * database hold the state the assertions read, and the private helpers at the end handle results,
 * decryption and byte checks.
 */
package com.dalletra.encmanlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.ImageHelper;
import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Encrypting files from the managed-files screen's browser, and files shared into the app.
 */
public class EncryptFilesTest extends AppTest {

    @Test
    public void oneFileIsEncryptedWithTheChosenAlgorithmAndTheOriginalWiped() throws Exception {
        // Validation and key backup are switched on before the first start, and commit writes them
        // at once so the encrypt screen sees them; with these set, the test later expects a
        // companion .ecmbc file beside the encrypted one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_encryption_validate", true)
                .putBoolean("preference_encryption_key_backup", true).commit();
        File file = storageFile("docs/note.txt", "some words");
        // A second name for the same bytes shows whether the wipe overwrote them.
        File link = new File(file.getParentFile().getParentFile(), "note.link");
        // The link sits in the parent of docs, so the browser opened on docs does not list it;
        // Files.createLink needs a file system that supports hard links.
        Files.createLink(link.toPath(), file.toPath());
        Activity managed = firstStart();

        BrowseFileSystem browser = openBrowser(managed, file.getParentFile()).get();
        contextMenuAction(browser, position(browser, "note.txt"), R.string.menu_manage);
        ManageNewFileSimple manage = next(browser);
        Spinner encRoot = (Spinner) manage.findViewById(R.id.control_newManaged_encroot);
        Spinner decRoot = (Spinner) manage.findViewById(R.id.control_newManaged_decroot);
        // The spinner's positions follow the entry-values array, so the wanted position is found
        // by looking up this value string in that array.
        String algorithm = "Twofish/CBC|256";
        ((Spinner) manage.findViewById(R.id.control_newManaged_algorithm)).setSelection(Arrays.asList(
                manage.getResources().getStringArray(R.array.entryvalues_preference_encryption_algorithm)).indexOf(algorithm));
        ((CheckBox) manage.findViewById(R.id.control_newManaged_delete_orig)).setChecked(true);
        manage.findViewById(R.id.control_newManaged_saveButton).performClick();
        // Only one file is managed, so the first list row that backToList returns is the file just
        // encrypted.
        ManagedFile encrypted = backToList(managed, browser, manage);

        // The stored path is the one given to storageFile, with a leading slash.
        assertEquals("/docs/note.txt", encrypted.getFilePath());
        assertEquals(encRoot.getSelectedItem(), encrypted.getEncryptionRoot());
        assertEquals(decRoot.getSelectedItem(), encrypted.getDecryptionRoot());
        // The algorithm is asserted only after the key data has been fetched from the database
        // into this object.
        EncMan.getInstance().db.fetchManagedFileKeyData(encrypted, true);
        assertEquals(algorithm, encrypted.getEncAlg());
        File enc = new File(encrypted.getLinkFilePath());
        assertEquals(encrypted.getEncryptionRoot(), enc.getParent());
        assertNotPlain(enc, "some words");
        // The companion file's name is the encrypted file's name with .ecmfl swapped for .ecmbc,
        // in the same folder.
        assertTrue(new File(enc.getParent(), enc.getName().replace(".ecmfl", ".ecmbc")).exists());
        assertFalse(file.exists());
        assertNotPlain(link, "some words");

        // The original was deleted, so decrypting row 0 writes it back at its old path, and
        // decrypt can wait on its length.
        decrypt(managed, 0, file, "some words");
    }

    @Test
    public void theOriginalStaysWhenEncryptionFails() throws Exception {
        File file = storageFile("docs/note.txt", "some words");
        Activity managed = firstStart();
        // A plain file in place of the encryption folder: the encrypted file cannot be written.
        File encDir = new File(FileIoHandling.getEncRootStrings().get(0));
        // delete succeeds only on an empty folder; the && makes the assertion fail if either the
        // delete or the creation fails.
        assertTrue(encDir.delete() && encDir.createNewFile());

        BrowseFileSystem browser = openBrowser(managed, file.getParentFile()).get();
        contextMenuAction(browser, position(browser, "note.txt"), R.string.menu_manage);
        ManageNewFileSimple manage = next(browser);
        ((CheckBox) manage.findViewById(R.id.control_newManaged_delete_orig)).setChecked(true);
        manage.findViewById(R.id.control_newManaged_saveButton).performClick();
        // A dialog follows the failed save; the test only needs it shown before checking state.
        nextDialog(null);

        // Even with delete_orig checked, the screen stays open, the original keeps its bytes and
        // nothing is listed.
        assertFalse(manage.isFinishing());
        assertArrayEquals("some words".getBytes(), Files.readAllBytes(file.toPath()));
        assertEquals(0, EncMan.getInstance().readManagedFilesList(true).size());
    }

    @Test
    public void selectedFilesAreEncrypted() throws Exception {
        File a = storageFile("pick/a.txt", "alpha"), b = storageFile("pick/b.txt", "beta");
        storageFile("pick/c.txt", "gamma");
        Activity managed = firstStart();

        BrowseFileSystem browser = openBrowser(managed, a.getParentFile()).get();
        // With multi-select on, the two item clicks below mark a.txt and b.txt, and c.txt stays
        // unmarked.
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu_multiSelect));
        browser.getListView().performItemClick(null, position(browser, "a.txt"), 0);
        browser.getListView().performItemClick(null, position(browser, "b.txt"), 0);
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu2_manage));
        ManageNewFiles manage = next(browser);
        manage.findViewById(R.id.control_newManagedFiles_saveButton).performClick();
        backToList(managed, browser, manage);

        ListAdapter listed = ((ListActivity) managed).getListAdapter();
        // Two rows prove that the unmarked c.txt was not taken.
        assertEquals(2, listed.getCount());
        for (int i = 0; i < 2; i++)
            assertNotPlain(new File(((ManagedFile) listed.getItem(i)).getLinkFilePath()), "alpha", "beta");
    }

    @Test
    public void theChosenAlgorithmStaysWhenTheEncryptScreenIsLeftAndShownAgain() throws Exception {
        File a = storageFile("pick/a.txt", "alpha");
        storageFile("pick/b.txt", "beta");
        storageFile("pick/c.txt", "gamma");
        Activity managed = firstStart();
        String algorithm = "Twofish/CBC|256";
        int chosen = Arrays.asList(managed.getResources().getStringArray(
                R.array.entryvalues_preference_encryption_algorithm)).indexOf(algorithm);

        // one file
        BrowseFileSystem browser = openBrowser(managed, a.getParentFile()).get();
        contextMenuAction(browser, position(browser, "a.txt"), R.string.menu_manage);
        // The screen is built through a controller instead of next so that its lifecycle can be
        // driven by hand.
        ActivityController<ManageNewFileSimple> one = Robolectric.buildActivity(ManageNewFileSimple.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        ((Spinner) one.get().findViewById(R.id.control_newManaged_algorithm)).setSelection(chosen);
        // Pause, stop, restart, start and resume stand for leaving the screen and coming back; the
        // spinner choice must survive this.
        one.pause().stop().restart().start().resume();
        one.get().findViewById(R.id.control_newManaged_saveButton).performClick();
        backToList(managed, browser, one.get());

        // the selected files
        browser = openBrowser(managed, a.getParentFile()).get();
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu_multiSelect));
        browser.getListView().performItemClick(null, position(browser, "b.txt"), 0);
        browser.getListView().performItemClick(null, position(browser, "c.txt"), 0);
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu2_manage));
        ActivityController<ManageNewFiles> several = Robolectric.buildActivity(ManageNewFiles.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        ((Spinner) several.get().findViewById(R.id.control_newManagedFiles_algorithm)).setSelection(chosen);
        several.pause().stop().restart().start().resume();
        several.get().findViewById(R.id.control_newManagedFiles_saveButton).performClick();
        backToList(managed, browser, several.get());

        // Three files: one from the single-file screen and two from the selected-files screen.
        assertEquals(3, EncMan.getInstance().readManagedFilesList(true).size());
        for (ManagedFile encrypted : EncMan.getInstance().readManagedFilesList(true)) {
            EncMan.getInstance().db.fetchManagedFileKeyData(encrypted, true);
            // The file name is the failure message, so a mismatch shows which file lost the
            // choice.
            assertEquals(encrypted.getFileName(), algorithm, encrypted.getEncAlg());
        }
    }

    @Test
    public void aFolderOfThreeIsEncryptedRecursivelyAndRemovedWhenEmptied() throws Exception {
        // c.txt lies in sub, so it is reached only with the recursive box checked.
        File[] files = {storageFile("album/a.txt", "first"), storageFile("album/b.txt", "second"),
                storageFile("album/sub/c.txt", "third")};
        Activity managed = firstStart();

        BrowseFileSystem browser = openBrowser(managed, files[0].getParentFile()).get();
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu_manage_folder));
        ManageNewFolder manage = next(browser);
        ((CheckBox) manage.findViewById(R.id.control_newManagedFolder_recursive)).setChecked(true);
        ((CheckBox) manage.findViewById(R.id.control_newManagedFiles_delete_orig)).setChecked(true);
        ((CheckBox) manage.findViewById(R.id.control_newManagedFiles_delete_empty_folders)).setChecked(true);
        manage.findViewById(R.id.control_newManagedFiles_saveButton).performClick();
        backToList(managed, browser, manage);

        // The last progress dialog shown belongs to this run; progress equal to max means every
        // item was counted.
        ProgressDialog bar = lastProgressDialog();
        assertEquals(bar.getMax(), bar.getProgress());
        // With delete_empty_folders checked, album is gone once all three files, sub's included,
        // have moved out.
        assertFalse(files[0].getParentFile().exists());
        assertEquals(3, EncMan.getInstance().readManagedFilesList(true).size());
        for (ManagedFile encrypted : EncMan.getInstance().readManagedFilesList(true))
            assertNotPlain(new File(encrypted.getLinkFilePath()), "first", "second", "third");
        // Rows 1 and 2 hold a.txt and b.txt; the click on row 0 below opens the entry that holds
        // c.txt, which then shows at row 0.
        decrypt(managed, 1, files[0], "first");
        decrypt(managed, 2, files[1], "second");
        ((ListActivity) managed).getListView().performItemClick(null, 0, 0);
        decrypt(managed, 0, files[2], "third");
    }

    @Test
    public void theSixthFileIsRefusedAtTheCap() throws Exception {
        File dir = null;
        // dir ends as the shared parent six, holding f1.txt to f6.txt.
        for (int i = 1; i <= 6; i++)
            dir = storageFile("six/f" + i + ".txt", "file " + i).getParentFile();
        Activity managed = firstStart();

        BrowseFileSystem browser = openBrowser(managed, dir).get();
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu_manage_folder));
        ManageNewFolder manage = next(browser);
        manage.findViewById(R.id.control_newManagedFiles_saveButton).performClick();
        // backToList is not used, because the screen's result is handed back by hand and the cap
        // alert checked instead.
        waitUntil(manage::isFinishing);
        returnResult(browser, manage);

        AlertDialog cap = nextDialog(null);
        assertEquals(String.format(browser.getString(R.string.alert_max_items_reached), EncMan.MAX_ITEMS),
                shadowOf(cap).getMessage());
        // Only MAX_ITEMS of the six files are managed, and row 5 is the one left over.
        assertEquals(EncMan.MAX_ITEMS, EncMan.getInstance().readManagedFilesList(true).size());
        // The browser's rescan must finish before a row's managed flag reflects the encryption.
        waitForScan(browser, dir);
        FileInfo sixth = (FileInfo) browser.getListAdapter().getItem(5);
        assertFalse(sixth.isManaged());
        // The unmanaged leftover's Encrypt item is disabled while the cap is reached.
        assertFalse(contextMenuItem(browser, 5, R.string.menu_manage).isEnabled());

        // the options "Encrypt folder" and "Encrypt selected" tell of the cap instead of opening
        cap.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu_manage_folder));
        assertTrue(cap.isShowing());
        cap.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu_multiSelect));
        // Row 5, the unmanaged file, is marked before Encrypt selected is chosen.
        browser.getListView().performItemClick(null, 5, 0);
        browser.onOptionsItemSelected(optionsItem(browser, R.string.menu2_manage));
        assertTrue(cap.isShowing());
    }

    @Test
    public void aSharedFileReachesTheEncryptScreenAfterUnlockAndItsCopyGoesOnCancel() throws Exception {
        MasterKeyInput input = shareIntoTheLockedApp().get();
        ManageNewFileSimple manage = next(input);

        // The shared content arrives as a local copy, carried in the select_file extra with the
        // shared name.
        FileInfo received = (FileInfo) manage.getIntent().getExtras().get("select_file");
        assertEquals("photo.jpg", received.getFileName());
        assertArrayEquals("picture bytes".getBytes(), Files.readAllBytes(received.getFile().toPath()));
        manage.findViewById(R.id.control_newManaged_cancelButton).performClick();
        // Cancel deletes the copy; getBooleanExtra defaults to true here, so false proves the
        // result extra was set to false.
        assertFalse(received.getFile().exists());
        assertFalse(shadowOf(manage).getResultIntent().getBooleanExtra("result", true));
        returnResult(input, manage);
        // The key screen finishes once it gets the cancel result.
        assertTrue(input.isFinishing());
    }

    @Test
    public void aSharedContentIsEncryptedFromItsReceivedCopy() throws Exception {
        ActivityController<MasterKeyInput> input = shareIntoTheLockedApp();
        ManageNewFileSimple manage = next(input.get());
        // The key screen is paused and stopped, as when the encrypt screen covers it.
        input.pause().stop();
        File received = ((FileInfo) manage.getIntent().getExtras().get("select_file")).getFile();
        ((CheckBox) manage.findViewById(R.id.control_newManaged_delete_orig)).setChecked(true);
        manage.findViewById(R.id.control_newManaged_saveButton).performClick();
        waitUntil(manage::isFinishing);

        // The default is false, so true proves a successful save.
        assertTrue(shadowOf(manage).getResultIntent().getBooleanExtra("result", false));
        ManagedFile encrypted = EncMan.getInstance().readManagedFilesList(true).get(0);
        assertNotPlain(new File(encrypted.getLinkFilePath()), "picture bytes");
        // back on the key screen, which starts again before it gets the result
        input.restart();
        returnResult(input.get(), manage);
        // The received copy is checked only after the key screen has handled the result.
        assertFalse(received.exists());
    }

    /** A picture shared by content URI into the app, which then asks for the key. */
    private static ActivityController<MasterKeyInput> shareIntoTheLockedApp() throws Exception {
        // Setting up first and then starting a new process leaves the app locked, so the share
        // lands on the key screen.
        firstStart();
        newProcess();
        // No provider serves this URI; the shadow content resolver answers it with the registered
        // supplier, which builds a fresh stream on each call.
        Uri uri = Uri.parse("content://com.example.gallery/images/photo.jpg");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream("picture bytes".getBytes()));
        // sendIntent resolves the target activity through the manifest's filters, as a share from
        // another app would.
        ActivityController<MasterKeyInput> input = Robolectric.buildActivity(MasterKeyInput.class,
                sendIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri), "image/jpeg")).setup();
        enterKey(input.get(), KEY);
        return input;
    }

    @Test
    public void sharedFilesAreEncryptedAfterUnlockAndListed() throws Exception {
        File c = storageFile("shared/c.txt", "gamma"), d = storageFile("shared/d.txt", "delta");
        firstStart();
        // The app still runs, locked after its timeout.
        UsageChecker.forceInitOnNextCall();
        MasterKeyInput input = launch(sendIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(c), Uri.fromFile(d)))), "text/plain"));
        enterKey(input, KEY);
        ManageNewFiles manage = next(input);
        manage.findViewById(R.id.control_newManagedFiles_saveButton).performClick();
        waitUntil(manage::isFinishing);
        returnResult(input, manage);
        // The dialog that follows the returned result is answered with its negative button; the
        // key screen then starts the list, checked below.
        nextDialog(null).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        ListAdapter listed = ((ListActivity) next(input)).getListAdapter();
        assertEquals(2, listed.getCount());
        // The rows follow the order in which the URIs were shared, c before d.
        assertEquals("/shared/c.txt", ((ManagedFile) listed.getItem(0)).getFilePath());
        assertEquals("/shared/d.txt", ((ManagedFile) listed.getItem(1)).getFilePath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theThumbnailOfAnEncryptedPictureIsThePicture() throws Exception {
        // The shadow MimeTypeMap starts with no mappings, so png must be mapped for the file to
        // count as an image.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // Native graphics mode gives compress and sameAs real pixels; the single red pixel keeps
        // the picture from being one flat colour, so a thumbnail of a plain blue image would not
        // match.
        Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        picture.setPixel(10, 10, Color.RED);
        // The file is created empty and then overwritten with the PNG bytes.
        File file = storageFile("pics/photo.png", "");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The reference thumbnail is taken from the plain file before encryption deletes it.
        Bitmap thumbnail = ImageHelper.getThumbnailBitmapForImage(RuntimeEnvironment.getApplication(), file.getPath());
        Activity managed = firstStart();

        BrowseFileSystem browser = openBrowser(managed, file.getParentFile()).get();
        contextMenuAction(browser, position(browser, "photo.png"), R.string.menu_manage);
        ManageNewFileSimple manage = next(browser);
        ((CheckBox) manage.findViewById(R.id.control_newManaged_delete_orig)).setChecked(true);
        manage.findViewById(R.id.control_newManaged_saveButton).performClick();
        ManagedFile encrypted = backToList(managed, browser, manage);

        assertTrue(new File(encrypted.getThumbFilePath()).exists());
        // The thumbnail built from the encrypted file's stored data must match the one taken from
        // the plain picture.
        assertTrue(thumbnail.sameAs(encrypted.getBitmapIfMediaFile(managed)));
    }

    /** The share as another app sends it: resolved through the manifest's filters. */
    private static Intent sendIntent(Intent intent, String type) {
        // setPackage limits resolution to this app; resolveActivity picks the activity whose
        // filter matches the action and type, and setClassName makes the intent explicit for
        // building that activity.
        intent.setType(type).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** The encrypt screen returns its result to the browser, the browser to the list. */
    private static ManagedFile backToList(Activity managed, BrowseFileSystem browser, Activity manage) {
        // The encrypt screen must finish with RESULT_OK and result true before the browser gets
        // its result.
        waitUntil(manage::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        assertTrue(shadowOf(manage).getResultIntent().getBooleanExtra("result", false));
        returnResult(browser, manage);
        // The home item closes the browser, whose result is then handed to the list.
        browser.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        returnResult(managed, browser);
        return (ManagedFile) ((ListActivity) managed).getListAdapter().getItem(0);
    }

    /** Decrypt from the list's context menu gives back the original bytes. */
    private static void decrypt(Activity managed, int position, File plain, String content) throws Exception {
        // Decrypt is chosen from the context menu of the given list row.
        contextMenuAction((ListActivity) managed, position, R.string.menu_decrypt);
        // small files decrypt without a progress dialog: the worker is done once all bytes are there
        waitUntil(() -> plain.length() == content.length());
        // Length is counted in chars, which equals the byte count only for single-byte text such
        // as the ASCII used here.
        assertArrayEquals(content.getBytes(), Files.readAllBytes(plain.toPath()));
    }

    private static ProgressDialog lastProgressDialog() {
        // Dialogs are scanned in the order shown, so the ProgressDialog kept is the last one, or
        // null if none was shown.
        ProgressDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) last = (ProgressDialog) dialog;
        }
        return last;
    }

    private static void assertNotPlain(File file, String... contents) throws Exception {
        // ISO-8859-1 maps each byte to one char, so any bytes decode without loss and contains
        // finds the ASCII plaintext as a byte run.
        String bytes = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        for (String content : contents)
            assertFalse(bytes.contains(content));
    }

    /** Long-press on the row: the item of the context menu that opens. */
    private static MenuItem contextMenuItem(ListActivity activity, int position, int titleRes) {
        ListView list = activity.getListView();
        // setSelection scrolls the row into the laid-out children, and idle lets that layout run
        // first.
        list.setSelection(position);
        idle();
        // Children are indexed from the first visible row: position 5 with row 2 first visible is
        // child 3.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        // The context menu shows as an AlertDialog whose list adapter holds the MenuItems.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by title against the string resource, and the first match is
            // returned.
            if (activity.getString(titleRes).equals(((MenuItem) items.getItem(i)).getTitle().toString()))
                return (MenuItem) items.getItem(i);
        }
        throw new AssertionError("no context menu item " + activity.getString(titleRes));
    }
}
