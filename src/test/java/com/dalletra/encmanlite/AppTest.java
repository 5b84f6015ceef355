package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.app.ListActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.crypto.CryptoProvider;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.PersistenceProvider;
import com.dalletra.encmanlite.ui.UsageChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does: the application from the manifest, the launcher activity from
 * its MAIN/LAUNCHER intent, the master key typed and OK pressed, then the screens that it starts.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("removal")
public abstract class AppTest {

    public static final String KEY = "secret12";

    @Before
    public void startProcess() {
        UsageChecker.action(null);
        // an exit that a test does not expect fails that test instead of ending the test run
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
    }

    /** The application of the next test is made before its @Before: the statics go here. */
    @After
    public void endProcess() throws Exception {
        System.setSecurityManager(null);
        newProcess();
    }

    /** The app keeps state in statics; a new process starts without them. */
    public static void newProcess() throws Exception {
        Field db = PersistenceProvider.class.getDeclaredField("_THIS");
        db.setAccessible(true);
        if (db.get(null) != null)
            ((PersistenceProvider) db.get(null)).close();
        db.set(null, null);
        PersistenceProvider.MODE = PersistenceProvider.LATEST_MODE;
        for (String name : new String[]{"ROOT_INFOS", "ROOT_INFOS_WRITEABLE", "ROOT_INFOS_USEABLE",
                "ENC_ROOT_STRINGS", "DEC_ROOT_STRINGS"})
            setStatic(FileIoHandling.class, name, null);
        FileSystemInfo.DEFAULT_FS_FOR_ENC = null;
        FileSystemInfo.DEFAULT_FS_FOR_DEC = null;
        FileSystemInfo.EXT_KITKAT_WRITE_PROTECTED = null;
        setStatic(CryptoProvider.class, "MasterKeyHash", null);
        setStatic(CryptoProvider.class, "MasterKeyHashCopy", null);
        setStatic(UsageChecker.class, "wayBackToStart", false);
        UsageChecker.action(null);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The launcher intent as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity", info);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen that the activity started last, running. */
    public static <T extends Activity> T next(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** Hands the result of a finished child screen back to the screen that started it. */
    public static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; worker threads and timers go on meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a dialog other than the given one and a progress dialog, and returns it. */
    public static AlertDialog nextDialog(AlertDialog before) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the key on the master-key screen and presses OK. */
    public static void enterKey(Activity input, String key) {
        ((EditText) input.findViewById(R.id.control_masterkey_key)).setText(key);
        input.findViewById(R.id.control_masterkey_ok).performClick();
    }

    /** A new install: the first start asks for a new key; the managed-files screen follows. */
    public static Activity firstStart() {
        Activity input = launch(launcherIntent());
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(); // the button's listener turns the init mode on
        enterKey(input, KEY);
        nextDialog(first).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        return next(input);
    }

    /** A later start: the key unlocks and the managed-files screen follows. */
    public static Activity unlock(String key) {
        Activity input = launch(launcherIntent());
        enterKey(input, key);
        return next(input);
    }

    /** Raised where the app would end the process. */
    static class Exit extends SecurityException {
    }

    /** Runs the action and asserts that it ends the process, as EncMan.exit does. */
    public static void assertExits(Runnable action) {
        try {
            action.run();
            idle();
            throw new AssertionError("no exit");
        } catch (Exit expected) {
            // the process would end here
        }
    }

    /** A file in the device's external storage. */
    public static File storageFile(String path, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** The managed-files screen's "add" opens the browser, here on the given folder. */
    public static ActivityController<BrowseFileSystem> openBrowser(Activity managed, File dir) {
        managed.onOptionsItemSelected(optionsItem(managed, R.string.menu_add));
        Intent browse = shadowOf(managed).getNextStartedActivityForResult().intent;
        assertEquals(BrowseFileSystem.class.getName(), browse.getComponent().getClassName());
        browse.putExtra("open_dir", dir.getAbsolutePath());
        ActivityController<BrowseFileSystem> browser = Robolectric.buildActivity(BrowseFileSystem.class, browse).setup();
        waitForScan(browser.get(), dir);
        return browser;
    }

    /** The top line shows "scanning" during a scan and the folder's path once it is shown. */
    public static void waitForScan(BrowseFileSystem browser, File dir) {
        TextView topInfo = (TextView) browser.findViewById(R.id.control_browse_top_info);
        waitUntil(() -> dir.getAbsolutePath().equals(topInfo.getText().toString()));
    }

    /** The browser's row of the file or folder of that name, or -1. */
    public static int position(BrowseFileSystem browser, String name) {
        ListAdapter adapter = browser.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((FileInfo) adapter.getItem(i)).getFileName())) return i;
        }
        return -1;
    }

    /** Long-press on the row, then the item of the context menu that opens. */
    public static void contextMenuAction(ListActivity activity, int position, int titleRes) {
        ListView list = activity.getListView();
        list.setSelection(position);
        idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(titleRes).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                menu.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + activity.getString(titleRes));
    }

    public static MenuItem optionsItem(Activity activity, int titleRes) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + activity.getString(titleRes));
    }

    /** Encrypts the file as a user does: the browser's "manage", then save on the encrypt screen. */
    public static void encryptFromBrowser(Activity managed, File file) {
        BrowseFileSystem browser = openBrowser(managed, file.getParentFile()).get();
        contextMenuAction(browser, position(browser, file.getName()), R.string.menu_manage);
        Activity manage = next(browser);
        manage.findViewById(R.id.control_newManaged_saveButton).performClick();
        waitUntil(manage::isFinishing);
        returnResult(browser, manage);
    }

    /** The screen that the options menu item of that title starts. */
    public static <T extends Activity> T openMenu(Activity activity, int titleRes) {
        activity.onOptionsItemSelected(optionsItem(activity, titleRes));
        return next(activity);
    }
}
