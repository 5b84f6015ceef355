package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.persistence.ManagedFile;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MigrationWindowTest extends AppTest {

    @Test
    public void movesTheEncryptedFilesOutOfTheOldFolder() throws Exception {
        firstStart();
        EncMan app = EncMan.getInstance();
        FileSystemInfo card = FileIoHandling.getRootInfos().get(0);
        File oldFolder = card.getOldEncryptionDirFileInThisFileSystem();
        String[] links = new String[2];
        byte[][] contents = new byte[2][];
        for (int i = 0; i < 2; i++) {
            File plain = storageFile("docs/f" + i + ".txt", "plain text " + i);
            contents[i] = Files.readAllBytes(plain.toPath());
            links[i] = app.newManagedFile(null, 1024, false, "", new FileInfo(plain), "f" + i,
                    oldFolder.getPath(), card.getRoot(), "AES/CBC|128", true, false).getValue().getLinkName();
        }
        // The card becomes writable only in the app's folder, as update() finds it at the next start.
        setField(card, "kitkatWriteProtected", true);
        FileSystemInfo.EXT_KITKAT_WRITE_PROTECTED = card;
        Activity managed = unlock(KEY);

        managed.onOptionsItemSelected(optionsItem(managed, R.string.menu_migrate));
        MigrationWindow window = next(managed);
        window.findViewById(R.id.migrate_start_button).performClick();
        AlertDialog confirm = nextDialog(null);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextDialog(confirm);

        File newFolder = card.getMyEncryptionDirFileInThisFileSystem();
        assertEquals(card.getRoot() + FileSystemInfo.ENCRYPTED_FOLDER_NAME_SINCE_KITKAT, newFolder.getPath());
        for (int i = 0; i < 2; i++) {
            assertTrue(new File(newFolder, links[i] + ".ecmfl").exists());
            assertFalse(new File(oldFolder, links[i] + ".ecmfl").exists());
            ManagedFile file = app.getManagedFileByLinkName(links[i]);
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
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
