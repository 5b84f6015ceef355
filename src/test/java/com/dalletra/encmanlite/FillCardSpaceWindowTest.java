package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FillCardSpaceWindowTest extends AppTest {

    /**
     * The window reads the root's free space once (StatFs) and writes free minus reserve; the
     * figures are the shadow's, so the run writes 2 MB and no real disk is filled.
     */
    @Test
    public void fillsTheFreeSpaceDownToTheReserveAndDeletesTheFiles() throws Exception {
        Activity managed = firstStart();
        FileSystemInfo root = FileIoHandling.getRootInfos().get(0);
        ShadowStatFs.registerStats(root.getRoot(), 25600, 3072, 3072); // 12 MB free of 100 MB
        // A fill file left by a paused run is not written again; a second name keeps its bytes.
        File fill = new File(root.getMyEncryptionDirFileInThisFileSystem(), "_fill");
        File earlier = new File(root.getRoot(), "earlier");
        fill.mkdirs();
        Files.createLink(earlier.toPath(), Files.write(new File(fill, "_fill0").toPath(), "paused run".getBytes()));

        managed.onOptionsItemSelected(optionsItem(managed, R.string.menu_wipe_card));
        FillCardSpaceWindow window = next(managed);
        window.findViewById(R.id.fillcard_start_button).performClick(); // reserve: 10 MB, the first
        AlertDialog confirm = nextDialog(null);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog done = nextDialog(confirm);

        assertTrue(shadowOf(done).getMessage().toString().startsWith("Done on " + root.getRoot() + ": 2.0 MB written"));
        assertEquals("paused run", new String(Files.readAllBytes(earlier.toPath())));
        assertFalse(fill.exists());

        // The next confirmation shows the figures of the next run
        ShadowStatFs.registerStats(root.getRoot(), 25600, 3328, 3328); // 13 MB free
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        window.findViewById(R.id.fillcard_refresh_button).performClick();
        window.findViewById(R.id.fillcard_start_button).performClick();
        assertTrue(shadowOf(nextDialog(done)).getMessage().toString()
                .startsWith(window.getString(R.string.fillcard_confirm_start, root.getRoot(), "3.0 MB")));
    }

    @Test
    public void lessFreeThanTheReserveShowsTheFreeSpace() {
        Activity managed = firstStart();
        FileSystemInfo root = FileIoHandling.getRootInfos().get(0);
        ShadowStatFs.registerStats(root.getRoot(), 25600, 1024, 1024); // 4 MB free, 10 MB to leave
        FillCardSpaceWindow window = openMenu(managed, R.string.menu_wipe_card);
        window.findViewById(R.id.fillcard_start_button).performClick();
        assertEquals(window.getString(R.string.fillcard_alert_leftSpace, "4.0 MB"),
                shadowOf(nextDialog(null)).getMessage().toString());
    }
}
