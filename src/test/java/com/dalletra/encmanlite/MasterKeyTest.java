package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalletra.encmanlite.persistence.PersistenceProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MasterKeyTest extends AppTest {

    @Test
    public void firstKeyCreatesTheDatabaseAndUnlocksLater() {
        assertTrue(firstStart() instanceof ManagedFileFolder);

        Activity input = launch(launcherIntent());
        enterKey(input, "wrong-key");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(String.format(input.getString(R.string.alert_masterkey_was_wrong_more), 6),
                ShadowToast.getTextOfLatestToast());

        enterKey(input, KEY);
        assertTrue(next(input) instanceof ManagedFileFolder);
    }

    @Test
    public void aShortFirstKeyIsRefused() {
        Activity input = launch(launcherIntent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        enterKey(input, "12345");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(input.getString(R.string.alert_masterkey_to_short), ShadowToast.getTextOfLatestToast());
        assertEquals(0, EncMan.getInstance().db.getDataModelVersion());
    }

    @Test
    public void theFailureLimitDestroysTheDatabase() {
        firstStart();
        Activity input = launch(launcherIntent());
        for (int i = 1; i < 7; i++) {
            int shown = ShadowToast.shownToastCount();
            enterKey(input, "wrong-key");
            waitUntil(() -> ShadowToast.shownToastCount() > shown);
        }
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        enterKey(input, "wrong-key");
        AlertDialog limit = nextDialog(before);

        assertExits(() -> limit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick());
        assertEquals(0, PersistenceProvider.getInstance(input).getDataModelVersion());
    }
}
