package com.dalletra.encmanlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.dalletra.encmanlite.common.CheckResult;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;

/**
 * Change the master key. This consists of two steps: first the old key is
 * asked for. After input of the old key, the new key is entered and all data
 * is re-encrypted with it.
 */
public class MasterKeyChange extends MasterKeyBase {
    /**
     * Must stay 3, because handleOld passes checkResult.retCode 3 directly to showDialog.
     */
    private static final int LIMIT_REACHED_DIALOG_ID = 3;
    private static final int OK_REENCRYPT_DIALOG_ID = 5;

    // State of old key:
    // - oldOk == false -> Awaiting old key input
    private boolean oldOk;
    // Number of re-encryptions
    private int processed;

    // ================= User defined callbacks needed by MasterKeyBase ================
    @Override
    protected void onCreateHook() {
        oldOk = false;
    }

    @Override
    protected void onPauseHook() {
        // Pausing clears the text field, so the old key must be entered again afterwards.
        oldOk = false;
        introText.setText(R.string.control_label_masterkey_intro_change1);
    }

    @Override
    protected boolean onResumeHook() {
        // When UsageChecker requests it, the activity is killed and the base class resume logic is
        // skipped.
        if (UsageChecker.actionOnResume(this)) {
            UsageChecker.killThisActivity(this);
            return true;
        }
        app.putOnStack(this);
        return false;
    }

    @Override
    protected int getInitialLabelId() {
        return R.string.control_label_masterkey_intro_change1;
    }
    // ================= User defined callbacks needed by MasterKeyBase - end ============

    /**
     * User pressed OK related buttons
     */
    @Override
    public void onHandleOk(boolean hideKeyboard) {
        UsageChecker.action(this);
        if (oldOk) {
            handleNew();
            if (hideKeyboard) {
                UiHelper.hideSoftkeyboard(this, masterKey);
            }
        } else {
            handleOld();
        }
    }

    /**
     * User cancelled. Finish this activity
     */
    @Override
    public void onHandleCancel() {
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case LIMIT_REACHED_DIALOG_ID: {
                String alertLimitReachedText = getResources().getString(R.string.alert_limit_reached_text);
                alertLimitReachedText = String.format(alertLimitReachedText,
                    Integer.toString(app.getMaxFailures()));
                return new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.alert_limit_reached_title)
                    .setMessage(alertLimitReachedText)
                    .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            app.limitFailuresReached(MasterKeyChange.this);
                        }
                    }).create();
            }

            case OK_REENCRYPT_DIALOG_ID: {
                String alertEncryptOknOkText = getResources().getString(R.string.alert_reencrypt_ok_text);
                // The message is formatted with the number of re-encrypted entries and the new key
                // text itself.
                alertEncryptOknOkText = String.format(alertEncryptOknOkText,
                    processed, getNew());
                return new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.alert_reencrypt_ok_title)
                    .setMessage(alertEncryptOknOkText)
                    .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).create();
            }

        }
        return null;
    }

    /**
     * Evaluate input for old key
     */
    private void handleOld() {
        final CheckResult checkResult;
        try {
            checkResult = app.checkMasterKey(masterKey.getText(), true, 0);
        } catch (Exception ex) {
            app.exceptionInLowerLevel("Master password check not possible!", ex);
            return;
        }

        if (checkResult.toastText != null) {
            Toast.makeText(this, checkResult.toastText, checkResult.toastLength).show();
        }

        // 0 means the old key matched, 3 means the failure limit was hit, and any other code just
        // clears the input.
        if (checkResult.retCode == EncMan.CHECK_OK) {
            // old key ok -> ask for new key
            introText.setText(R.string.control_label_masterkey_intro_change2);
            masterKey.setText("");
            // Set after clearing the field, so the next OK is treated as input of the new key.
            oldOk = true;

        } else if (checkResult.retCode == EncMan.CHECK_LIMIT) {
            // failure limit reached
            showDialog(checkResult.retCode);

        } else {
            masterKey.setText("");
        }
    }

    /**
     * Take the new key and re-encrypt all entries in a background thread.
     */
    private void handleNew() {
        // The local variable shadows the field and holds the field's own text object, which the
        // background thread reads.
        final CharSequence masterKey = getNew();
        // New keys shorter than 4 characters are rejected, for example "123".
        if (masterKey.length() < 4) {
            Toast.makeText(this, R.string.alert_masterkey_to_short, Toast.LENGTH_LONG)
                .show();
            return;
        }
        progressDialog =
            ProgressDialog.show(this, "", getResources().getString(R.string.alert_reencrypt_progress),
                true);

        // Threading to the rescue
        final Handler handler = new Handler();

        // Target to be executed after reencryption is done.
        final Runnable onReady = new Runnable() {
            @Override
            public void run() {
                // The dialog may already be gone with the activity, so dismiss failures are
                // ignored.
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        // OK, could be destroyed by an external event
                    }
                    progressDialog = null;
                }
                // processed is written by the background thread. A negative result means no
                // success dialog is shown.
                if (processed >= 0) {
                    // all OK
                    showDialog(OK_REENCRYPT_DIALOG_ID);
                }
            }
        };

        // Thread to run long, background process: re-encrypt for new master key
        Thread t = new Thread() {
            @Override
            public void run() {
                // Some long running process
                processed = app.reEncryptAll(masterKey);

                // Now the thread returns to the UI world of the handler.
                handler.post(onReady);
            }
        };

        // Start thread and return at once
        t.start();
    }

    /**
     * Return the chosen (new) master key as CharSequence. Use this as soon as possible
     * and discard immediately
     */
    private CharSequence getNew() {
        return masterKey.getText();
    }
}
