/*
 * Robolectric tests of the managed-files list that opens after an unlock. unlockWithTwoFiles runs
 * the first start, encrypts a.txt, b.txt and any extra files through EncMan.newManagedFile, then
 * unlocks through the launcher screen. It keeps the ManagedFileFolder controller in a field so a
 * test can pause and resume the screen, as when the user comes back from a viewer. The tests click
 * rows and work menu items, context menus and dialogs, then check the adapter's rows, the files on
 * disk and EncMan's state. open returns the viewer intent for a row, and plaintext gives the path
 * of that row's decrypted copy.
 */
package com.dalletra.encmanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.ManagedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The managed-files screen after an unlock with two encrypted files, a.txt and b.txt.
 */
public class ManagedFilesTest extends AppTest
{
    /**
     * Set by unlockWithTwoFiles; tests that use it must call that method first.
     */
    private EncMan app;
    /**
     * Held so tests can step the screen through pause, stop, restart and resume.
     */
    private ActivityController<ManagedFileFolder> screen;

    /** First start encrypts two files and the given ones (originals deleted); the next unlock opens the list. */
    private ManagedFileBase unlockWithTwoFiles(File... more) throws Exception
    {
        firstStart();
        app = EncMan.getInstance();
        // Arrays.asList gives a fixed-size list, so it is copied before a.txt and b.txt are
        // appended.
        List<File> files = new ArrayList<>(Arrays.asList(more));
        for (String name : new String[] { "a.txt", "b.txt" })
            files.add(storageFile("docs/" + name, "content of " + name));
        for (File f : files)
        {
            // Each file is encrypted under the first encryption and decryption roots with the
            // default cipher, and setup fails at the first result that is not OK.
            assertTrue(app.newManagedFile(null, 4096, false, "", new FileInfo(f), f.getName(),
                    FileIoHandling.getEncRootStrings().get(0), FileIoHandling.getDecRootStrings().get(0),
                    EncMan.DEFAULT_CIPHER.toString(), true, false).isOK());
        }
        // As unlock(KEY), keeping the controller to pause and resume the screen around the viewer.
        Activity input = launch(launcherIntent());
        enterKey(input, KEY);
        // The list screen is not started within enterKey, so the test polls until a start is
        // recorded and then builds the screen from that intent.
        waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        screen = Robolectric.buildActivity(ManagedFileFolder.class, shadowOf(input).getNextStartedActivity()).setup();
        return screen.get();
    }

    private File plaintext(ManagedFileBase list, int position)
    {
        // This is the path where the row's decrypted copy is placed; the file may not exist yet.
        return ((ManagedFile) list.getListAdapter().getItem(position)).getAccessibleFile();
    }

    /** Clicks the row; the file is decrypted and handed to the viewer. */
    private Intent open(ManagedFileBase list, int position)
    {
        // No row view is passed; the position also serves as the item id.
        list.getListView().performItemClick(null, position, position);
        // The viewer is started only after decryption, so this wait covers the decryption.
        // getNextStartedActivity takes the intent off the queue, so a later open waits for a new
        // start.
        waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void listShowsBothFiles() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals("a.txt", ((ManagedFile) list.getListAdapter().getItem(0)).getTitle());
        assertEquals("b.txt", ((ManagedFile) list.getListAdapter().getItem(1)).getTitle());
        assertEquals(list.getString(R.string.title2_managed_file_list, 2), list.getActionBar().getSubtitle());
    }

    @Test
    public void openDecryptsToDecryptionRootAndStartsViewer() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        // The plaintext goes under the first decryption root, keeping the file's relative path
        // docs/a.txt.
        File plain = new File(FileIoHandling.getDecRootStrings().get(0) + "/docs/a.txt");
        assertFalse(plain.exists());

        Intent viewer = open(list, 0);

        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("file://" + plain.getAbsolutePath()), viewer.getData());
        assertEquals("content of a.txt", new String(Files.readAllBytes(plain.toPath())));
    }

    @Test
    public void decryptionLeavesNoFileOpen() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        open(list, 0);
        File plain = plaintext(list, 0).getCanonicalFile();
        // Each entry in /proc/self/fd is a link to a file this process has open. A canonical path
        // that matches the decrypted copy would mean it was left open. This check relies on a host
        // that provides /proc.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(plain.equals(fd.getCanonicalFile()));
    }

    @Test
    public void changedCopyIsEncryptedAgainAfterTheViewer() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        open(list, 0);
        File plain = plaintext(list, 0);
        // Writing to the plain copy stands for an edit made in the viewer.
        Files.write(plain.toPath(), "edited in the viewer".getBytes());

        // Resuming after the stop is when the screen notices the changed copy and asks whether to
        // encrypt it again.
        screen.pause().stop().restart().start().resume(); // back from the viewer
        AlertDialog ask = nextDialog(null);
        assertEquals(list.getString(R.string.confirm_secure_1_reencrypt, "a.txt"), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row is read again once the copy is encrypted and wiped.
        waitUntil(() -> !((ManagedFile) list.getListAdapter().getItem(0)).decryptedFileExists());
        assertFalse(plain.exists());

        open(list, 0);
        // Opening the row again decrypts the new encrypted copy; the edited text proves the change
        // was stored.
        assertEquals("edited in the viewer", new String(Files.readAllBytes(plain.toPath())));
    }

    @Test
    public void secureAllLeavesNoPlaintext() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        open(list, 0);
        File plain = plaintext(list, 0);
        assertTrue(plain.exists());

        list.onOptionsItemSelected(optionsItem(list, R.string.menu_secure_all));
        nextDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !app.hasUnencryptedFiles());

        assertFalse(plain.exists());
    }

    @Test
    public void multiSelectDecryptsTheSelection() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        list.onOptionsItemSelected(optionsItem(list, R.string.menu_multiSelect));
        list.onOptionsItemSelected(optionsItem(list, R.string.menu2_selectAll));
        // With every row selected, the subtitle switches to the multi-select string with a count
        // of 2.
        assertEquals(list.getString(R.string.title2_managed_file_list_multi, 2), list.getActionBar().getSubtitle());

        list.onOptionsItemSelected(optionsItem(list, R.string.menu2_decrypt));
        waitUntil(() -> app.getUnencryptedFiles().size() == 2);
    }

    @Test
    public void listIsReadAgainWhenTheBackupWindowReturns() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        list.onOptionsItemSelected(optionsItem(list, R.string.menu_backup));
        ShadowActivity.IntentForResult backup = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BackupWindow.class.getName(), backup.intent.getComponent().getClassName());

        // Meanwhile the content changes, as a restore would change it.
        assertTrue(app.unManage((ManagedFile) list.getListAdapter().getItem(0), true).isOK());
        shadowOf(list).receiveResult(backup.intent, Activity.RESULT_OK, null);

        assertEquals(1, list.getListAdapter().getCount());
    }

    @Test
    public void unmanageWithDeleteRemovesFileAndRow() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        File enc = new File(((ManagedFile) list.getListAdapter().getItem(0)).getLinkFilePath());
        assertTrue(enc.exists());

        contextMenuAction(list, 0, R.string.menu_unmanage);
        AlertDialog confirm = nextDialog(null);
        ((CheckBox) confirm.findViewById(R.id.unmanage_confirm_delete)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getListAdapter().getCount() == 1);

        assertFalse(enc.exists());
        assertEquals(1, app.readManagedFilesList(true).size());
        assertEquals("b.txt", ((ManagedFile) list.getListAdapter().getItem(0)).getTitle());
    }

    @Test
    public void renameOntoATakenNameIsRefused() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        File taken = storageFile("docs/private.txt", "private");
        // The first name belongs to another managed file and the second only to a plain file on
        // disk; both must be refused with the same toast.
        for (String name : new String[] { "b.txt", "private.txt" }) // managed, then only on disk
        {
            contextMenuAction(list, 0, R.string.menu_rename);
            AlertDialog rename = nextDialog(null);
            ((EditText) ((LinearLayout) shadowOf(rename).getView()).getChildAt(3)).setText(name);
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the main looper run so the toast is shown before it is read.
            idle();
            assertEquals(list.getString(R.string.alert_dialog_file_rename_exists, name), ShadowToast.getTextOfLatestToast());
        }

        // Opening both rows proves the refused renames neither swapped nor overwrote content, and
        // the last check shows private.txt is untouched.
        open(list, 0);
        open(list, 1);
        assertEquals("content of a.txt", new String(Files.readAllBytes(plaintext(list, 0).toPath())));
        assertEquals("content of b.txt", new String(Files.readAllBytes(plaintext(list, 1).toPath())));
        assertEquals("private", new String(Files.readAllBytes(taken.toPath())));
    }

    @Test
    public void filesOfAFolderNamedDecryptedShareThatFolder() throws Exception
    {
        // Four files are managed but only three rows are shown: c.txt and d.txt, from a folder
        // named decrypted, share one row named "decrypted", which comes first.
        ManagedFileBase list = unlockWithTwoFiles(storageFile("docs/decrypted/c.txt", "c"), storageFile("docs/decrypted/d.txt", "d"));
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals("decrypted", ((ManagedFile) list.getListAdapter().getItem(0)).getFileName());
    }

    @Test
    public void detailsShowTheAlgorithm() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        contextMenuAction(list, 0, R.string.menu_details);
        Activity details = next(list);
        assertEquals(EncMan.DEFAULT_CIPHER.toString(),
                ((TextView) details.findViewById(R.id.control_fileManagedDetails_encalg)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setStorageOnASecondRootMovesTheThumbnailToo() throws Exception
    {
        // Registers the png extension so that c.png has an image MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File picture = storageFile("docs/c.png", "");
        try (FileOutputStream out = new FileOutputStream(picture))
        {
            // Writes a real 40x30 PNG; the NATIVE graphics mode on this test lets the bitmap
            // actually be encoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ManagedFileBase list = unlockWithTwoFiles(picture);
        // Row 2 is the picture, as the title check confirms.
        ManagedFile file = (ManagedFile) list.getListAdapter().getItem(2);
        assertEquals("c.png", file.getTitle());
        File thumb = new File(file.getThumbFilePath());
        assertTrue(thumb.exists());
        // A second card, as a mount adds it.
        File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "card");
        card.mkdirs();
        List<FileSystemInfo> roots = new ArrayList<>(FileIoHandling.getRootInfos());
        roots.add(new FileSystemInfo(card.getPath(), "vfat"));
        // The root list is replaced with a copy that adds the card, and the cached encryption
        // roots are cleared so they are rebuilt, which makes index 1 the card's encryption root.
        setStatic(FileIoHandling.class, "ROOT_INFOS", roots);
        setStatic(FileIoHandling.class, "ENC_ROOT_STRINGS", null);
        String cardEnc = FileIoHandling.getEncRootStrings().get(1);

        contextMenuAction(list, 2, R.string.menu_set_roots);
        AlertDialog setRoots = nextDialog(null);
        ((Spinner) ((LinearLayout) shadowOf(setRoots).getView()).getChildAt(1)).setSelection(1);
        setRoots.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done once the reloaded row reports the card's encryption root. The checks then expect
        // both the encrypted file and the thumbnail on the card, and the old thumbnail gone.
        waitUntil(() -> cardEnc.equals(((ManagedFile) list.getListAdapter().getItem(2)).getEncryptionRoot()));

        assertTrue(new File(cardEnc, file.getLinkFileName()).exists());
        assertTrue(new File(cardEnc, file.getThumbFileName()).exists());
        assertFalse(thumb.exists());
    }
}
