/*
 * Checks that a fresh install launches into MasterKeyInput with the intro that asks for a new key.
 * The intent resolution and activity setup come from AppTest. The screen's decor view, and any
 * dialog still showing, are then walked by printTexts and drawn into one bitmap by saveScreenshot.
 */
package com.dalletra.encmanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start as Android does it: the Application named in the manifest, then the activity that the
 * MAIN/LAUNCHER intent resolves to. Prints the texts the screen shows and writes a screenshot to
 * target/app-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {

    @Test
    public void launcherShowsMasterKeyInputAskingForANewKey() throws Exception {
        // Robolectric builds the Application class named in the manifest before the test runs, so
        // it must already be an EncMan.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof EncMan);

        // The class name is kept only to head the printed text dump.
        Intent launcher = launcherIntent();
        String activityName = launcher.getComponent().getClassName();
        Activity activity = launch(launcher);
        assertEquals(MasterKeyInput.class, activity.getClass());

        // A new install has no master key yet: the intro asks for a new one.
        TextView intro = (TextView) activity.findViewById(R.id.control_masterkey_intro);
        // The check compares against the string resource, not a literal, so it holds whatever text
        // the resource has.
        assertEquals(app.getString(R.string.control_label_masterkey_intro_new), intro.getText().toString());

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen " + activityName + ":");
        printTexts(screen);
        // The latest dialog can be null or already dismissed, so only one that is still showing
        // gets printed and drawn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogView = null;
        if (dialog != null && dialog.isShowing()) {
            dialogView = dialog.getWindow().getDecorView();
            System.out.println("Dialog:");
            printTexts(dialogView);
        }
        saveScreenshot(screen, dialogView, new File("target", "app-start.png"));
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, and newlines become spaces so each text stays on one output
            // line.
            if (text.length() > 0) {
                System.out.println("  " + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** Draws the screen and, centred on it, the dialog shown on top. */
    private static void saveScreenshot(View screen, View dialog, File file) throws Exception {
        // The bitmap takes the decor view's laid-out size; with native graphics mode, draw paints
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.getWidth() > 0 && dialog.getHeight() > 0) {
            // Alpha 128 dims the screen by about half, as behind a dialog; the translation centres
            // the dialog, e.g. a 400x300 dialog on a 480x800 screen is drawn at (40, 250).
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        // This creates the target folder when it is missing; the quality value 100 is ignored for
        // PNG, which is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
