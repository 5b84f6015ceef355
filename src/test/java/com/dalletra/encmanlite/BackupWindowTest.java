/*
 * Runs backup and restore end to end through the UI helpers of AppTest. Files are encrypted
 * through the browser, and the send intent of the backup is captured. Its streams are copied to a
 * "cloud" folder, then the app is reinstalled and the key files are picked in KeyFileSelectDialog.
 * Two shorter tests check that backup is refused while a decrypted original exists and that a
 * restore stops at EncMan.MAX_ITEMS. reinstall must be followed by firstStart, because the new
 * process has neither a database nor a master key.
 */
package com.dalletra.encmanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.filedialog.FileDialog;
import com.dalletra.encmanlite.filedialog.KeyFileSelectDialog;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.KeyFile;
import com.dalletra.encmanlite.persistence.ManagedFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class BackupWindowTest extends AppTest {

    @Test
    public void backupThenRestoreAfterReinstall() throws Exception {
        // With this preference on, encryptFromBrowser deletes each original, so no file counts as
        // decrypted and the backup is allowed; the refusal test leaves it unset.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_encryption_delete_original", true).commit();
        File a = storageFile("docs/a.txt", "alpha");
        File b = storageFile("docs/b.txt", "beta");
        Activity managed = firstStart();
        encryptFromBrowser(managed, a);
        encryptFromBrowser(managed, b);

        // Backup: the send intent carries both encrypted files and both key files
        ActivityController<BackupWindow> window = openBackup(managed);
        BackupWindow backup = window.get();
        backup.findViewById(R.id.control_backup_button).performClick();
        // The first non-progress dialog after the button is the backup confirmation; its positive
        // button goes on.
        nextDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The send intent is only recorded by the shadow and never delivered.
        Intent send = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File cloud = new File(Environment.getExternalStorageDirectory(), "cloud");
        cloud.mkdirs();
        List<String> names = new ArrayList<String>();
        for (Uri uri : streams) {
            File sent = new File(uri.getPath());
            // Only the part from the last dot on is kept, so the sorted list is independent of
            // stream order and expects two of each kind, one pair per file.
            names.add(sent.getName().substring(sent.getName().lastIndexOf('.')));
            // The cloud folder is what the restore later browses; Files.copy fails if a file of
            // that name is already there.
            Files.copy(sent.toPath(), new File(cloud, sent.getName()).toPath());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList(".ecmbc", ".ecmbc", ".ecmfl", ".ecmfl"), names);
        // back from the send target: the marker is moved on Yes
        AlertDialog sendDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pausing and resuming stand for the return from the share target, after which the marker
        // question must appear.
        window.pause().resume();
        AlertDialog marker = nextDialog(sendDialog);
        assertEquals(backup.getString(R.string.confirm_cloud_timestamp), shadowOf(marker).getMessage().toString());
        marker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The touch file lies under the encryption root of the first managed file; its existence
        // shows that Yes moved the marker.
        String encRoot = EncMan.getInstance().getManagedFileOnlyList().get(0).getEncryptionRoot();
        assertTrue(new File(encRoot + BackupWindow.TOUCH_FILE).exists());

        // A file added later: the next backup's confirmation shows its own summary
        encryptFromBrowser(managed, storageFile("docs/c.txt", "gamma"));
        // The same window is used again; stripping the fixed confirmation text from the message
        // leaves the summary, which the text on the screen must end with.
        backup.findViewById(R.id.control_backup_button).performClick();
        String summary = shadowOf(nextDialog(marker)).getMessage().toString()
                .replace(backup.getString(R.string.backup_cloud_confirm), "");
        String shown = ((TextView) backup.findViewById(R.id.control_backup_text)).getText().toString();
        assertTrue(shown + "/" + summary, shown.endsWith(summary));

        // Reinstall: database and preferences are gone, the same key is set again
        reinstall();
        // After the reinstall, firstStart sets KEY again, which matches the key used for the old
        // files; the list starts empty.
        ListActivity list = (ListActivity) firstStart();
        assertEquals(0, list.getListAdapter().getCount());

        // Restore from the key files of the cloud folder
        BackupWindow restore = openBackup(list).get();
        // no fix-paths button: a current database holds no rows to mend
        assertEquals(2, ((ViewGroup) restore.findViewById(R.id.control_backup_all_buttons)).getChildCount());
        // next() waits for the started selection screen; the click on the "cloud" row enters that
        // folder.
        restore.findViewById(R.id.control_restore_button).performClick();
        KeyFileSelectDialog select = next(restore);
        select.getListView().performItemClick(null, row(select, "cloud"), 0);
        // Both conditions are checked so the wait ends only when the rows are KeyFile entries, not
        // on just any two rows.
        waitUntil(() -> select.getListAdapter().getCount() == 2
                && select.getListAdapter().getItem(0) instanceof KeyFile);
        // A row view is built straight from the adapter to read its state column, which shows
        // not-in-database because the database is new.
        View row = select.getListAdapter().getView(0, null, select.getListView());
        assertEquals(select.getString(R.string.state_not_in_database),
                ((TextView) row.findViewById(R.id.fileList_rightText2)).getText().toString());
        select.findViewById(R.id.control_browse_selectAllButton).performClick();
        // one file deselected, then "All" again: both are selected
        select.getListView().performItemClick(null, 0, 0);
        select.findViewById(R.id.control_browse_selectAllButton).performClick();
        select.findViewById(R.id.control_browse_okButton).performClick();
        assertEquals(2, shadowOf(select).getResultIntent().getStringExtra(FileDialog.INTENT_RESULT)
                .split(FileDialog.FILES_SEP_REG).length);
        // Handing the result back makes the window ask for the restore confirmation, answered with
        // its positive button.
        returnResult(restore, select);
        nextDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView text = (TextView) restore.findViewById(R.id.control_backup_text);
        // The restore finishes asynchronously, so the screen text is polled for the all-restored
        // message with n = 2.
        waitUntil(() -> text.getText().toString().contains(restore.getString(R.string.alert_finish_restore_all_n, 2)));
        // The cancel item finishes the window, and its result goes back to the list screen.
        restore.onOptionsItemSelected(new RoboMenuItem(BackupWindow.MENU_ITEM_CANCEL));
        returnResult(list, restore);

        // Both files are listed again in their folder and decrypt to their original bytes
        assertEquals("docs", ((ManagedFile) list.getListAdapter().getItem(0)).getFileName());
        list.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(2, list.getListAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Each click starts a viewer on a decrypted file, whose bytes must equal the original
            // text, a before b.
            list.getListView().performItemClick(null, i, i);
            waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
            Intent viewer = shadowOf(list).getNextStartedActivity();
            assertEquals(i == 0 ? "alpha" : "beta", new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath())));
        }
    }

    @Test
    public void backupIsRefusedWhileAFileIsDecrypted() throws Exception {
        File a = storageFile("docs/a.txt", "alpha");
        Activity managed = firstStart();
        encryptFromBrowser(managed, a); // the original stays: it counts as decrypted
        BackupWindow backup = openBackup(managed).get();
        backup.findViewById(R.id.control_backup_button).performClick();

        // Passing null accepts the first showing dialog that is not a progress dialog.
        AlertDialog info = nextDialog(null);
        assertEquals(backup.getString(R.string.backup_impossible_decryptedFiles), shadowOf(info).getMessage().toString());
    }

    @Test
    public void restoreStopsAtTheLiteCap() throws Exception {
        firstStart();
        // MAX_ITEMS files are encrypted directly, without the browser, to fill the database up to
        // the cap.
        for (int i = 0; i < EncMan.MAX_ITEMS; i++) {
            encrypt(storageFile("docs/" + i + ".txt", "file " + i));
        }
        reinstall();
        ListActivity list = (ListActivity) firstStart();
        // After the reinstall the database holds one file, so only MAX_ITEMS - 1 of the MAX_ITEMS
        // + 1 key files in .encmanlite can be restored.
        encrypt(storageFile("docs/new.txt", "new"));

        BackupWindow restore = openBackup(list).get();
        restore.findViewById(R.id.control_restore_button).performClick();
        KeyFileSelectDialog select = next(restore);
        // The row of the .encmanlite folder is entered, where the key files of all earlier
        // encryptions are expected.
        select.getListView().performItemClick(null, row(select, ".encmanlite"), 0);
        waitUntil(() -> select.getListAdapter().getCount() == EncMan.MAX_ITEMS + 1
                && select.getListAdapter().getItem(0) instanceof KeyFile);
        select.findViewById(R.id.control_browse_selectAllButton).performClick();
        select.findViewById(R.id.control_browse_okButton).performClick();
        returnResult(restore, select);
        nextDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TextView text = (TextView) restore.findViewById(R.id.control_backup_text);
        waitUntil(() -> text.getText().toString().contains(restore.getString(R.string.alert_finish_restore_some_n_limit,
                EncMan.MAX_ITEMS - 1, EncMan.MAX_ITEMS, EncMan.MAX_ITEMS)));
        // The database ends exactly at the cap: the new file plus MAX_ITEMS - 1 restored ones.
        assertEquals(EncMan.MAX_ITEMS, EncMan.getInstance().readManagedFilesList(true).size());
    }

    /** Encrypts the file as ManageNewFileSimple does, the original deleted. */
    private static void encrypt(File file) {
        EncMan app = EncMan.getInstance();
        // The first encryption and decryption roots reported by FileIoHandling are used; the
        // result must be OK.
        assertTrue(app.newManagedFile(null, 4096, true, "", new FileInfo(file), file.getName(),
                FileIoHandling.getEncRootStrings().get(0), FileIoHandling.getDecRootStrings().get(0),
                EncMan.DEFAULT_CIPHER.toString(), true, false).isOK());
        // The managed-files list is read again after each file.
        app.readManagedFilesList(true);
    }

    /**
     * A reinstall drops the database and the preferences; the new process has no pending starts and
     * starts the application anew.
     */
    private void reinstall() throws Exception {
        EncMan app = EncMan.getInstance();
        // The database is closed before it is deleted; the assertion fails if the file is not
        // found.
        app.db.close();
        assertTrue(app.deleteDatabase("dalletra_encmanlite.db"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Statics are reset first, then onCreate runs again on the same Application object, as a
        // new process would.
        newProcess();
        app.onCreate();
    }

    private static ActivityController<BackupWindow> openBackup(Activity managed) {
        managed.onOptionsItemSelected(optionsItem(managed, R.string.menu_backup));
        // The menu handler starts BackupWindow at once, so the intent is taken without polling and
        // built into a running activity.
        return Robolectric.buildActivity(BackupWindow.class, shadowOf(managed).getNextStartedActivity()).setup();
    }

    private static int row(KeyFileSelectDialog dialog, String name) {
        ListAdapter adapter = dialog.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The selection adapter holds File items; rows are matched by plain file name.
            if (name.equals(((File) adapter.getItem(i)).getName())) return i;
        }
        return -1;
    }
}
