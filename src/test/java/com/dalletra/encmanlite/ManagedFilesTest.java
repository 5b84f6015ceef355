package com.dalletra.encmanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.crypto.CryptoProvider;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.persistence.PersistenceProvider;
import com.dalletra.encmanlite.ui.UsageChecker;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The managed-files screen, reached through the app's own start: first unlock, two files
 * encrypted, then the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedFilesTest
{
    private EncMan app;
    private ActivityController<ManagedFileFolder> screen;

    /** The app keeps its database, roots and key in statics, which outlive one test's sandbox. */
    @Before
    public void resetStatics() throws Exception
    {
        clear(PersistenceProvider.class, "_THIS");
        clear(FileIoHandling.class, "ROOT_INFOS", "ROOT_INFOS_WRITEABLE", "ROOT_INFOS_USEABLE", "ENC_ROOT_STRINGS", "DEC_ROOT_STRINGS");
        clear(FileSystemInfo.class, "DEFAULT_FS_FOR_ENC", "DEFAULT_FS_FOR_DEC", "EXT_KITKAT_WRITE_PROTECTED");
        clear(CryptoProvider.class, "MasterKeyHash", "MasterKeyHashCopy");
        UsageChecker.action(null);
    }

    private static void clear(Class<?> c, String... fields) throws Exception
    {
        for (String name : fields)
        {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** First start: set a key, encrypt two files (originals deleted), open the managed list. */
    private ManagedFileBase unlockWithTwoFiles() throws Exception
    {
        MasterKeyInput input = Robolectric.buildActivity(MasterKeyInput.class).setup().get();
        app = (EncMan) input.getApplication();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // first call
        input.masterKey.setText("secret77");
        input.onHandleOk(false);
        waitFor(() -> input.progressDialog == null);

        for (String name : new String[] { "a.txt", "b.txt" })
        {
            File f = new File(Environment.getExternalStorageDirectory(), "docs/" + name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), ("content of " + name).getBytes());
            assertTrue(app.newManagedFile(null, 4096, false, "", new FileInfo(f), name,
                    FileIoHandling.getEncRootStrings().get(0), FileIoHandling.getDecRootStrings().get(0),
                    EncMan.DEFAULT_CIPHER.toString(), true, false).isOK());
        }

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL); // key accepted
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The tree view is the default of the filesView preference.
        assertEquals(ManagedFileFolder.class.getName(), next[0].getComponent().getClassName());
        screen = Robolectric.buildActivity(ManagedFileFolder.class, next[0]).setup();
        return screen.get();
    }

    @Test
    public void listShowsBothFiles() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        ListAdapter adapter = list.getListAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("a.txt", ((ManagedFile) adapter.getItem(0)).getTitle());
        assertEquals("b.txt", ((ManagedFile) adapter.getItem(1)).getTitle());
    }

    @Test
    public void openDecryptsToDecryptionRootAndStartsViewer() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        ManagedFile a = (ManagedFile) list.getListAdapter().getItem(0);
        File plain = new File(FileIoHandling.getDecRootStrings().get(0) + a.getFilePath());
        assertFalse(plain.exists());

        list.getListView().performItemClick(null, 0, 0);
        Intent[] viewer = new Intent[1];
        waitFor(() -> (viewer[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals(Uri.parse("file://" + plain.getAbsolutePath()), viewer[0].getData());
        assertEquals("content of a.txt", new String(Files.readAllBytes(plain.toPath())));
    }

    @Test
    public void secureAllLeavesNoPlaintext() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        list.getListView().performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
        File plain = ((ManagedFile) list.getListAdapter().getItem(0)).getAccessibleFile();
        assertTrue(plain.exists());

        list.onOptionsItemSelected(optionsItem(list, R.string.menu_secure_all));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !app.hasUnencryptedFiles());

        assertFalse(plain.exists());
    }

    @Test
    public void changedCopyIsEncryptedAgainAfterTheViewer() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        list.getListView().performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
        File plain = ((ManagedFile) list.getListAdapter().getItem(0)).getAccessibleFile();
        Files.write(plain.toPath(), "edited in the viewer".getBytes());

        screen.pause().stop().restart().start().resume(); // back from the viewer
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.confirm_secure_1_reencrypt, "a.txt"), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !((ManagedFile) list.getListAdapter().getItem(0)).decryptedFileExists());
        assertFalse(plain.exists());

        list.getListView().performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
        assertEquals("edited in the viewer", new String(Files.readAllBytes(plain.toPath())));
    }

    @Test
    public void multiSelectDecryptsTheSelection() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        list.onOptionsItemSelected(optionsItem(list, R.string.menu_multiSelect));
        list.onOptionsItemSelected(optionsItem(list, R.string.menu2_selectAll));
        assertEquals(list.getString(R.string.title2_managed_file_list_multi, 2), list.getActionBar().getSubtitle());

        list.onOptionsItemSelected(optionsItem(list, R.string.menu2_decrypt));
        waitFor(() -> app.getUnencryptedFiles().size() == 2);
    }

    @Test
    public void unmanageWithDeleteRemovesFileAndRow() throws Exception
    {
        ManagedFileBase list = unlockWithTwoFiles();
        ManagedFile a = (ManagedFile) list.getListAdapter().getItem(0);
        File enc = new File(a.getLinkFilePath());
        assertTrue(enc.exists());

        list.onContextItemSelected(contextItem(3, 0));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.unmanage_confirm_delete)).setChecked(true);
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getListAdapter().getCount() == 1);

        assertFalse(enc.exists());
        assertEquals(1, app.readManagedFilesList(true).size());
        assertEquals("b.txt", ((ManagedFile) list.getListAdapter().getItem(0)).getTitle());
    }

    /*=============================================== helpers ============*/

    private static MenuItem optionsItem(ManagedFileBase activity, int titleRes)
    {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString()))
                return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + activity.getString(titleRes));
    }

    /** A context-menu item as the framework hands it over for a long-press on the row. */
    private static MenuItem contextItem(int id, final int position)
    {
        return new RoboMenuItem(id)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    private static void click(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the worker threads' results have arrived. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; !done.getAsBoolean(); i++)
        {
            assertTrue(i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
