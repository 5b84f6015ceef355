/*
 * Robolectric tests that drive the app through its menus and preferences screen: the files-view
 * layout chosen there, an encryption algorithm applied to the next file, the release of a
 * persisted storage grant, the help dialog, and the screen for a low-level error. Each test starts
 * from AppTest's firstStart and works through the inherited helpers. The two private helpers at
 * the end find a row in the preference fragment's list by key and click it, and choose also picks
 * an entry in the dialog that a list preference opens.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.encmanlite.ui.ErrorHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesTest extends AppTest {

    /** The list view opens next time; back from a font size change, it starts again as the list. */
    @Test
    public void theFilesViewPreferenceOpensTheListNextTime() {
        Activity managed = firstStart();
        Activity prefs = openMenu(managed, R.string.menu_preferences);
        choose(prefs, "preference_layout_filesView", "list");
        // The preferences screen is left and its result delivered to the opening activity before
        // the app is launched again, so the new launch sees the stored layout.
        prefs.onBackPressed();
        returnResult(managed, prefs);
        Activity input = launch(launcherIntent());
        enterKey(input, KEY);
        // The next activity is started only after the key is checked, so the test polls until one
        // is queued before reading it.
        waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        Intent opened = shadowOf(input).getNextStartedActivity();
        assertEquals(ManagedFileList.class.getName(), opened.getComponent().getClassName());
        ActivityController<ManagedFileList> list = Robolectric.buildActivity(ManagedFileList.class, opened).setup();

        prefs = openMenu(list.get(), R.string.menu_preferences);
        choose(prefs, "preference_layout_fontSize", "large");
        prefs.onBackPressed();
        // The list goes through pause, stop and restart before it gets the result, as if the user
        // came back to it, and only then must it finish.
        list.pause().stop().restart();
        returnResult(list.get(), prefs);

        assertTrue(list.get().isFinishing());
        // The activity it starts in its place must again be the list, not the other files view.
        assertTrue(next(list.get()) instanceof ManagedFileList);
    }

    @Test
    public void theAlgorithmPreferenceEncryptsTheNextFile() throws Exception {
        File file = storageFile("docs/note.txt", "some words");
        Activity managed = firstStart();
        // The stored value is mode and key length joined by '|', and the same text is read back
        // from the encAlg column below.
        choose(openMenu(managed, R.string.menu_preferences), "preference_encryption_algorithm", "AES/CBC|256");

        encryptFromBrowser(managed, file);

        Cursor c = EncMan.getInstance().db.selectFiles(new String[]{"encAlg"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("AES/CBC|256", c.getString(0));
        c.close();
    }

    @Test
    public void theSdCardGrantIsReleased() {
        Activity managed = firstStart();
        ContentResolver resolver = managed.getContentResolver();
        // A read and write tree grant is persisted first, so the delete preference has something
        // to release.
        resolver.takePersistableUriPermission(Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Activity prefs = openMenu(managed, R.string.menu_preferences);
        // tap returns the preference it clicked, so its state can be checked right after the
        // click.
        assertFalse(tap(prefs, "preference_common_delete_saf_root").isEnabled());
        assertTrue(resolver.getPersistedUriPermissions().isEmpty());
        assertEquals(prefs.getString(R.string.alert_deleted_saf_root), ShadowToast.getTextOfLatestToast());
    }

    /** The page is handed over as it is, not as a URL that a '#', a '%' or a non-ASCII letter would spoil. */
    @Test
    public void helpShowsTheHelpPage() throws Exception {
        Activity managed = firstStart();
        managed.onOptionsItemSelected(optionsItem(managed, R.string.menu_help));
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.control_help_wv);
        // The help asset is read as UTF-8 and must equal the data passed to loadDataWithBaseURL
        // exactly.
        assertEquals(new String(Files.readAllBytes(new File("assets/help.html").toPath()), "UTF-8"),
                shadowOf(page).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aLowLevelErrorIsShownCopiedAndEndsTheApp() {
        firstStart();
        Application app = RuntimeEnvironment.getApplication();
        EncMan.getInstance().exceptionInLowerLevel("Database access failed.", new IllegalStateException("disk I/O"));
        // The error screen is started from the application context, so its intent is taken from
        // the application's shadow.
        ErrorHandler error = launch(shadowOf(app).getNextStartedActivity());

        String text = ((TextView) error.findViewById(R.id.control_error_text)).getText().toString();
        // The text is the message, a blank line, then the exception's toString and a line break;
        // the actual text is the assertion message if this fails.
        assertTrue(text, text.startsWith("Database access failed.\n\njava.lang.IllegalStateException: disk I/O\n"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertExits(() -> error.findViewById(R.id.control_error_okButton).performClick());
    }


    /** Taps the preference of that key on the settings screen. */
    private static Preference tap(Activity prefs, String key) {
        // Pending main-looper work runs first, so the fragment's list is built before it is
        // searched.
        idle();
        ListView list = (ListView) prefs.getFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows that are not preferences, or have another key, are skipped.
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // No row view is passed, and the position doubles as the row id.
                list.performItemClick(null, i, i);
                idle();
                return (Preference) rows.getItem(i);
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the list preference, then the entry whose value is given. */
    private static void choose(Activity prefs, String key, String value) {
        ListPreference pref = (ListPreference) tap(prefs, key);
        AlertDialog entries = (AlertDialog) ShadowDialog.getLatestDialog();
        // findIndexOfValue turns the given value into the position of its entry in the dialog.
        shadowOf(entries).clickOnItem(pref.findIndexOfValue(value));
        // the tap posts the dismiss to the dialog's view, which does not run here
        entries.dismiss();
        idle();
        // A value that differs here means the click did not store the chosen entry.
        assertEquals(value, pref.getValue());
    }
}
