/*
 * Robolectric tests of moving encrypted files from a card's old encryption folder into the folder
 * the app can still write to. The first test encrypts two files into the old folder and marks the
 * card write-protected the way a start would find it. It blocks one file's name in the new folder
 * so the first run pauses after one move, then starts a second run and interrupts it with Stop. At
 * the end both files must sit only in the new folder, have the card's decryption folder as their
 * decryption root, and decrypt to their original bytes. The second test checks the migrate menu
 * item is hidden when there is no such card.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.ManagedFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MigrationWindowTest extends AppTest {

    @Test
    public void movesTheEncryptedFilesOutOfTheOldFolder() throws Exception {
        firstStart();
        EncMan app = EncMan.getInstance();
        FileSystemInfo card = FileIoHandling.getRootInfos().get(0);
        File oldFolder = card.getOldEncryptionDirFileInThisFileSystem();
        String[] links = new String[2];
        // The plaintext bytes are kept because the test compares them with the decrypted output
        // after the move.
        byte[][] contents = new byte[2][];
        for (int i = 0; i < 2; i++) {
            File plain = storageFile("docs/f" + i + ".txt", "plain text " + i);
            contents[i] = Files.readAllBytes(plain.toPath());
            // Each file is encrypted straight into the old folder; its link name plus ".ecmfl" is
            // how the test finds it in either folder later.
            links[i] = app.newManagedFile(null, 1024, false, "", new FileInfo(plain), "f" + i,
                    oldFolder.getPath(), card.getRoot(), "AES/CBC|128", true, false).getValue().getLinkName();
        }
        // The card becomes writable only in the app's folder, as update() finds it at the next start.
        setField(card, "kitkatWriteProtected", true);
        FileSystemInfo.EXT_KITKAT_WRITE_PROTECTED = card;
        Activity managed = unlock(KEY);
        File newFolder = card.getMyEncryptionDirFileInThisFileSystem();
        assertEquals(card.getRoot() + FileSystemInfo.ENCRYPTED_FOLDER_NAME_SINCE_KITKAT, newFolder.getPath());
        // The second file's name is taken in the new folder: the first run moves one file and pauses.
        File taken = new File(newFolder, oldFolder.list((dir, name) -> name.endsWith(".ecmfl"))[1]);
        newFolder.mkdirs();
        assertTrue(taken.createNewFile());

        managed.onOptionsItemSelected(optionsItem(managed, R.string.menu_migrate));
        ActivityController<MigrationWindow> controller = Robolectric.buildActivity(MigrationWindow.class,
                shadowOf(managed).getNextStartedActivity()).setup();
        MigrationWindow window = controller.get();
        window.findViewById(R.id.migrate_start_button).performClick();
        AlertDialog confirm = nextDialog(null);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog paused = nextDialog(confirm);
        // The pause message reports 1 of 2 files moved.
        assertEquals(window.getString(R.string.migrate_info_pause, oldFolder, newFolder, 1, 2), shadowOf(paused).getMessage().toString());
        String shown = ((TextView) window.findViewById(R.id.migrate_control_text)).getText().toString();
        // The status text names the blocked path as already existing.
        assertTrue(shown, shown.contains(taken.getPath() + "\" already exists"));

        // A later run moves the file left, and its confirmation counts that one
        assertTrue(taken.delete());
        paused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        window.findViewById(R.id.migrate_start_button).performClick();
        confirm = nextDialog(paused);
        // The second run's confirmation counts only the 1 file still left.
        assertEquals(window.getString(R.string.migrate_confirm_start, oldFolder, newFolder, 1), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the task queued by the Yes click, so the run has started but its end has not
        // been handled yet.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the Yes alone: the run starts, its end is not handled yet
        // The window left and shown again during the run still shows it under way; Stop then ends it
        controller.pause().stop().restart().start().resume();
        TextView stop = (TextView) window.findViewById(R.id.migrate_start_button);
        assertEquals(window.getString(R.string.migrate_button_stop), stop.getText().toString());
        stop.performClick();
        // The cancel message reports 1 of 1 moved, since the file was moved before Stop took
        // effect.
        assertEquals(window.getString(R.string.migrate_info_cancel, oldFolder, newFolder, 1, 1),
                shadowOf(nextDialog(confirm)).getMessage().toString());

        for (int i = 0; i < 2; i++) {
            assertTrue(new File(newFolder, links[i] + ".ecmfl").exists());
            assertFalse(new File(oldFolder, links[i] + ".ecmfl").exists());
            ManagedFile file = app.getManagedFileByLinkName(links[i]);
            assertEquals(card.getMyDecryptionDirInThisFileSystem(), file.getDecryptionRoot());
            assertTrue(app.decryptFile(null, 1024, file).isOK());
            assertArrayEquals(contents[i], Files.readAllBytes(file.getAccessibleFile().toPath()));
        }
    }

    @Test
    public void withoutAWriteProtectedCardThereIsNothingToMigrate() {
        Activity managed = firstStart();
        assertFalse(optionsItem(managed, R.string.menu_migrate).isVisible());
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        // getDeclaredField searches only the object's own runtime class, so the field has to be
        // declared there and not in a superclass.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
