/*
 * Robolectric tests of master-key entry and everything built around it: the first key, wrong keys
 * and the failure limit, changing the key, the inactivity timeout, exit, the recent-changes
 * dialog, and a damaged database. Tests use enterKey on MasterKeyInput or on the change screen,
 * then check toasts, dialogs and the next started activity. Paths that end the process are wrapped
 * in assertExits. newProcess is then used to look at what a fresh start finds.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.persistence.PersistenceProvider;
import com.dalletra.encmanlite.ui.UsageChecker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MasterKeyTest extends AppTest {

    @Test
    public void firstKeyCreatesTheDatabaseAndUnlocksLater() {
        // The first start sets KEY and opens the folder list, so the launch below asks for that
        // key.
        assertTrue(firstStart() instanceof ManagedFileFolder);

        Activity input = launch(launcherIntent());
        enterKey(input, "wrong-key");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // One wrong key leaves 6 more tries, the number formatted into the message.
        assertEquals(String.format(input.getString(R.string.alert_masterkey_was_wrong_more), 6),
                ShadowToast.getTextOfLatestToast());

        enterKey(input, KEY);
        assertTrue(next(input) instanceof ManagedFileFolder);
        // On success the toast also reports how many wrong attempts came before.
        assertEquals("Master key accepted. Opening your files. One wrong attempt before.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShortFirstKeyIsRefused() {
        Activity input = launch(launcherIntent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        enterKey(input, "12345");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(input.getString(R.string.alert_masterkey_to_short), ShadowToast.getTextOfLatestToast());
        // A data model version of 0 shows no database was created for the refused key.
        assertEquals(0, EncMan.getInstance().db.getDataModelVersion());
    }

    @Test
    public void theFailureLimitDestroysTheDatabase() throws Exception {
        firstStart();
        Activity input = launch(launcherIntent());
        // Six wrong keys. Each one waits for the toast count to rise, because the text alone could
        // repeat.
        for (int i = 1; i < 7; i++) {
            int shown = ShadowToast.shownToastCount();
            enterKey(input, "wrong-key");
            waitUntil(() -> ShadowToast.shownToastCount() > shown);
        }
        // The current dialog is recorded so that nextDialog can pick the one that appears after
        // it.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        // The seventh wrong key reaches the limit and brings up a dialog instead of a toast.
        enterKey(input, "wrong-key");
        AlertDialog limit = nextDialog(before);

        assertExits(() -> limit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick());
        // Version 0 on the fresh start shows the database was removed rather than only locked.
        newProcess(); // the next start finds no database
        assertEquals(0, PersistenceProvider.getInstance(input).getDataModelVersion());
    }

    @Test
    public void theChangeScreensFailureLimitDialogStaysOnBack() {
        Activity change = openMenu(firstStart(), R.string.menu_new_key);
        // Six wrong current keys on the change screen; the seventh, below, shows the limit dialog,
        // which must not close on back.
        for (int i = 1; i < 7; i++)
            enterKey(change, "wrong-key");
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        enterKey(change, "wrong-key");
        AlertDialog limit = nextDialog(before);
        limit.onBackPressed();
        assertTrue(limit.isShowing());
    }

    @Test
    public void aChangedKeyReplacesTheOldOneAndFilesStillDecrypt() throws Exception {
        File file = storageFile("docs/note.txt", "some words");
        Activity managed = firstStart();
        encryptFromBrowser(managed, file);

        Activity change = openMenu(managed, R.string.menu_new_key);
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first step takes the current key. After the pause and resume, the intro text is back
        // at the first step, so the current key is entered again before the new one.
        enterKey(change, KEY);
        // the screen is left between the two steps: the current key is asked for again
        Instrumentation android = new Instrumentation();
        android.callActivityOnPause(change);
        android.callActivityOnResume(change);
        assertEquals(change.getString(R.string.control_label_masterkey_intro_change1),
                ((TextView) change.findViewById(R.id.control_masterkey_intro)).getText().toString());
        enterKey(change, KEY);
        enterKey(change, "other-key");
        AlertDialog done = nextDialog(before);
        // The result dialog reports 1 re-encrypted file and the new key.
        assertEquals(String.format(change.getString(R.string.alert_reencrypt_ok_text), 1, "other-key"),
                shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(change.isFinishing());

        Activity input = launch(launcherIntent());
        enterKey(input, KEY);
        // The old key is now wrong, with 6 tries left.
        waitUntil(() -> String.format(input.getString(R.string.alert_masterkey_was_wrong_more), 6)
                .equals(ShadowToast.getTextOfLatestToast()));
        enterKey(input, "other-key");
        next(input);

        // Deleting the plaintext means the decryption below has to recreate it from the file
        // encrypted under the new key.
        assertTrue(file.delete());
        ManagedFile managedFile = EncMan.getInstance().readManagedFilesList(true).get(0);
        assertTrue(EncMan.getInstance().decryptFile(null, 4096, managedFile).isOK());
        assertEquals("some words", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void theTimeoutSendsEveryScreenBackToTheKey() throws Exception {
        Activity managed = firstStart();
        PreferenceManager.getDefaultSharedPreferences(managed).edit()
                .putString("preference_common_timeoutLimit", "120").commit();
        Activity prefs = openMenu(managed, R.string.menu_preferences);

        // 121 seconds without use, then the user comes back to the app
        setStatic(UsageChecker.class, "LastAction", System.currentTimeMillis() - 121000);
        Instrumentation android = new Instrumentation();
        android.callActivityOnPause(prefs);
        // Resuming the top screen finds the timeout and finishes it. The list below finishes on
        // its own resume and starts MasterKeyInput.
        android.callActivityOnResume(prefs);
        assertTrue(prefs.isFinishing());
        android.callActivityOnResume(managed);
        assertTrue(managed.isFinishing());
        // On the way back the master-key screen ends the process, which drops the key; Android
        // then starts that screen again in a new one.
        Intent back = shadowOf(managed).getNextStartedActivity();
        assertEquals(MasterKeyInput.class.getName(), back.getComponent().getClassName());
        // Launching that started screen ends the process.
        assertExits(() -> launch(back));
    }

    @Test
    public void exitFinishesEveryScreen() {
        Activity managed = firstStart();
        Activity prefs = openMenu(managed, R.string.menu_preferences);
        assertExits(() -> managed.onOptionsItemSelected(optionsItem(managed, R.string.menu_exit)));
        assertTrue(prefs.isFinishing());
        assertTrue(managed.isFinishing());
    }

    @Test
    public void recentChangesShowOncePerVersion() throws Exception {
        firstStart();
        // as an older version left it
        PreferenceManager.getDefaultSharedPreferences(EncMan.getInstance()).edit()
                .putInt(EncMan.PREF_RECENT_CHANGES_SHOWN, 0).commit();
        Activity input = launch(launcherIntent());
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        enterKey(input, KEY);
        AlertDialog recent = nextDialog(before);
        WebView page = (WebView) recent.findViewById(R.id.recent_changes_text);
        // The WebView must receive the asset file's exact contents, read as UTF-8 from the test's
        // working directory.
        assertEquals(new String(Files.readAllBytes(new File("assets/recent_changes.html").toPath()), "UTF-8"),
                shadowOf(page).getLastLoadDataWithBaseURL().data);
        recent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(next(input) instanceof ManagedFileFolder);

        // the next unlock goes straight to the list
        assertTrue(unlock(KEY) instanceof ManagedFileFolder);
    }

    @Test
    public void anUnusableChallengeShowsTheCorruptDialogAndExits() {
        firstStart();
        // Removing the metadata row with key r_new means the correct key now leads to the
        // corrupt-database dialog, and its button ends the process.
        EncMan.getInstance().db.getWritableDatabase().delete("metadata", "key = ?", new String[]{"r_new"});
        Activity input = launch(launcherIntent());
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        enterKey(input, KEY);
        AlertDialog corrupt = nextDialog(before);
        assertEquals(input.getString(R.string.alert_database_corrupt_text), shadowOf(corrupt).getMessage().toString());
        assertExits(() -> corrupt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick());
    }
}
