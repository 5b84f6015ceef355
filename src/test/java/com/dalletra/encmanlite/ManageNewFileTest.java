/*
 * Robolectric test for encrypting one file picked in the browser while the list layout preference
 * is set. The preference is stored before the first start, the browser opens on the file's folder,
 * and the manage action in the context menu starts ManageNewFile for a result. That screen is
 * launched from the recorded intent, its title is edited, and it is saved. The test then checks
 * the result it sends back, the title stored in EncMan's list, and that the encrypted file's bytes
 * differ from the plaintext.
 */
package com.dalletra.encmanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.persistence.ManagedFile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Encrypting one file from the browser when the list view is on: the screen with the editable
 * title.
 */
public class ManageNewFileTest extends AppTest {

    @Test
    public void listViewEncryptsOneFileUnderTheEditedTitle() throws Exception {
        // commit writes the value at once, so the layout choice is already stored when the first
        // screen reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preference_layout_filesView", "list").commit();
        File file = storageFile("docs/note.txt", "some words");
        Activity managed = firstStart();
        assertTrue(managed instanceof ManagedFileList);

        BrowseFileSystem browser = openBrowser(managed, file.getParentFile()).get();
        contextMenuAction(browser, position(browser, "note.txt"), R.string.menu_manage);
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(ManageNewFile.class.getName(), started.intent.getComponent().getClassName());
        ManageNewFile manage = launch(started.intent);
        EditText title = (EditText) manage.findViewById(R.id.control_newManaged_title);
        // The title field starts out filled with the title of the FileInfo passed as the
        // "select_file" extra.
        assertEquals(((FileInfo) started.intent.getExtras().get("select_file")).getTitle(),
                title.getText().toString());
        title.setText(" Travel\nnotes ");
        manage.findViewById(R.id.control_newManaged_saveButton).performClick();
        // The save is not finished when the click returns, so the test polls until the screen is
        // finishing before it reads the result and the database.
        waitUntil(manage::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        assertTrue(shadowOf(manage).getResultIntent().getBooleanExtra("result", false));
        List<ManagedFile> files = EncMan.getInstance().readManagedFilesList(true);
        assertEquals(1, files.size());
        assertEquals("Travel notes", files.get(0).getTitle());
        File enc = new File(files.get(0).getLinkFilePath());
        assertTrue(enc.exists());
        // Only shows that the stored bytes are not the plaintext; it does not check any particular
        // cipher output.
        assertFalse("some words".equals(new String(Files.readAllBytes(enc.toPath()))));
    }
}
