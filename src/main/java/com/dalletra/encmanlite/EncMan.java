/*
 * Acts as the process-wide application object. It loads user settings from the default shared
 * preferences into static and instance fields and keeps them current as a change listener. It
 * checks or changes the master key against the database challenge, and it runs the managed-file
 * operations: taking files under management, encrypting, decrypting, wiping, releasing,
 * re-encrypting file keys, and backing up or restoring key files. These methods share an in-memory
 * managed-file list, a set of decrypted files, a set of managed paths and a lazily built folder
 * tree; readManagedFilesList rebuilds them from the database and the file operations patch them as
 * they succeed. onCreate must run first, because it stores the instance returned by getInstance
 * and creates the persistence provider behind every db call. Long operations report progress by
 * posting messages through a Handler that the progress helpers create and interpret.
 */
package com.dalletra.encmanlite;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dalletra.encmanlite.common.CheckResult;
import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.FolderInfo;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.common.SecretKey;
import com.dalletra.encmanlite.common.TextUtil;
import com.dalletra.encmanlite.crypto.Base64;
import com.dalletra.encmanlite.crypto.CipherParam;
import com.dalletra.encmanlite.crypto.CryptoProvider;
import com.dalletra.encmanlite.crypto.CryptoUtil;
import com.dalletra.encmanlite.persistence.DiskMatch;
import com.dalletra.encmanlite.persistence.DiskMatchEntry;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.ImageHelper;
import com.dalletra.encmanlite.persistence.KeyFile;
import com.dalletra.encmanlite.persistence.ManagedFile;
import com.dalletra.encmanlite.persistence.ManagedFolder;
import com.dalletra.encmanlite.persistence.PersistenceProvider;
import com.dalletra.encmanlite.persistence.ReEncryptData;
import com.dalletra.encmanlite.persistence.postdelete.PostDeleteAction;
import com.dalletra.encmanlite.persistence.saf.SAFHelper;
import com.dalletra.encmanlite.persistence.saf.SafTask;
import com.dalletra.encmanlite.ui.ErrorHandler;
import com.dalletra.encmanlite.ui.FileIconHelper;
import com.dalletra.encmanlite.ui.UiHelper;
import com.dalletra.encmanlite.ui.UsageChecker;
import com.dalletra.encmanlite.ui.WakeLockProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

// ================================================================================================
public class EncMan extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    // -------------------------------------------------------------------------------------------
    // Static constants

    public static int VIBRATE_TIME = EncMan.VIBRATE_DEFAULT;
    /**
     * Default for the size-warning preference, counted in kilobytes like warnLimitInKb; it is
     * written into preferences as a string and parsed back, so the stored default is the text
     * "10000".
     */
    public static final int DEFAULT_WARN_LIMIT = 10000; //  10 MByte
    /** The Lite version's limit on managed items */
    public static final int MAX_ITEMS = 5;

    /**
     * Static rather than per instance; it is overwritten from the keyboard-on-start preference in
     * onCreate and on every later change of that key.
     */
    public static boolean SHOW_KEYBOARD_ON_START = false;

    /**
     * Mutable static that holds the cipher for new encryptions; onCreate stores its toString form
     * as the preference default and then replaces it with CipherParam.getInstance of whatever text
     * the preference holds.
     */
    public static CipherParam DEFAULT_CIPHER = CryptoUtil.CIPHER_ALGORITHM_AES_CBC_128;
    /**
     * Wipe method handed to FileIoHandling.wipeAndDelete in deleteOrig; if the stored preference
     * text does not parse as an integer, the previous value stays in place.
     */
    public static int DEFAULT_WIPE = 1;
    /**
     * Set in onCreate and never cleared, so getInstance returns null only before the application
     * object has been created.
     */
    private static EncMan _THIS;
    /**
     * Fallback timeout handed to UsageChecker.setTimeout when the timeout preference text does not
     * parse as an integer.
     */
    public static final int TIMEOUT_DEFAULT = 300;
    /**
     * Fallback for VIBRATE_TIME when the vibrate preference text does not parse, and the value
     * written as that preference's first default.
     */
    public static final int VIBRATE_DEFAULT = 36;
    /**
     * Default number of wrong master keys tolerated before checkMasterKey returns CHECK_LIMIT;
     * written as text into the destroy-on-max-attempt preference on first start.
     */
    public static final int MAX_FAILURES_DEFAULT = 7;

    /**
     * Result codes carried by the CheckResult that checkMasterKey returns; the failure codes are
     * negative and the success codes zero or positive, except CHECK_LIMIT and CHECK_CORRUPT, which
     * are positive as well.
     */
    public static final int CHECK_OK = 0;
    public static final int CHECK_FALSE = -1;
    public static final int CHECK_INIT = 2;
    public static final int CHECK_SHORT = -2;
    public static final int CHECK_LIMIT = 3;
    public static final int CHECK_CORRUPT = 4;

    /**
     * Public dialog identifiers for activities that show the matching dialogs; nothing in this
     * class reads them.
     */
    public static final int DIALOG_FIRST_CALL = 1;
    public static final int DIALOG_INIT_OK = 2;
    public static final int DIALOG_LIMIT_REACHED = 3;
    public static final int DIALOG_CORRUPT = 4;
    public static final int DIALOG_REENCRYPT_OK = 5;
    public static final int DIALOG_WHERE_TO_GO = 6;
    public static final int DIALOG_RECENT_CHANGES = 7;

    /**
     * Intent extra keys shared with activities; openManagedList puts the wanted directory under
     * EXTRA_OPEN_DIR_IN_MANAGER.
     */
    public static final String EXTRA_CALLED_FROM_SEND = "called_from_send";
    public static final String EXTRA_SELECT_FILE = "select_file";
    public static final String EXTRA_SELECT_MULTI_FILES = "select_multi_files";
    public static final String EXTRA_OPEN_DIR_IN_MANAGER = "wanted_dir";
    public static final String EXTRA_OPEN_DIR_IN_BROWSER = "open_dir";
    public static final String EXTRA_FILTER = "filter";
    public static final String EXTRA_MANAGED_FILE = "managed_file";

    /**
     * Message.what values; the sendProgressMessage_ helpers post them and the switch in
     * getDefaultHandler interprets them, so both sides must use the same four numbers.
     */
    private static final int MSGX_NEW_MSG_PROGRESS_RESET = 0;
    private static final int MSGX_NEW_MSG = 1;
    private static final int MSGX_PROGRESS_INCREASE = 2;
    private static final int MSGX_PROGRESS_ABSOLUTE = 3;

    /**
     * Byte sizes are divided by this to get progress units; with 1 a file of 5000 bytes adds 5000
     * units to the progress maximum in newManagedFolder.
     */
    public static final int PROGRESS_BYTE_DIVIDER = 1;
    /**
     * Byte thresholds, 20480 and 204800, public for callers that decide whether to show a progress
     * dialog or take a wake lock.
     */
    public static final int MAX_SIZE_WITHOUT_PROGRESS = 20 * 1024; //   20KB
    public static final int MAX_SIZE_WITHOUT_WAKE_LOCK = 200 * 1024; //  200KB

    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "encmanlite.UI";

    // Preference names
    private static final String PREF_preference_first_usage = "preference_first_usage";

    /**
     * Keys of the encryption preferences; onCreate writes a default for each missing key, and
     * onSharedPreferenceChanged maps each key to its field.
     */
    private static final String PREF_preference_encryption_algorithm = "preference_encryption_algorithm";
    private static final String PREF_preference_wipe_method = "preference_wipe_method";
    private static final String PREF_preference_encryption_size_warning = "preference_encryption_size_warning";
    private static final String PREF_preference_encryption_validate = "preference_encryption_validate";
    private static final String PREF_preference_encryption_key_backup = "preference_encryption_key_backup";

    /**
     * Keys of the delete-after-encryption switches; each maps to a boolean field that defaults to
     * false.
     */
    private static final String PREF_preference_encryption_delete_original = "preference_encryption_delete_original";
    private static final String PREF_preference_encryption_delete_empty_folders = "preference_encryption_delete_empty_folders";
    private static final String PREF_preference_encryption_delete_text_backups = "preference_encryption_delete_text_backups";
    private static final String PREF_preference_encryption_delete_thinkfree_backups = "preference_encryption_delete_thinkfree_backups";
    private static final String PREF_preference_encryption_delete_kingsoft_backups = "preference_encryption_delete_kingsoft_backups";

    /**
     * Keys of the general preferences; timeout, vibrate and destroy-on-max-attempt are stored as
     * strings and parsed, the others are booleans.
     */
    private static final String PREF_preference_common_timeoutLimit = "preference_common_timeoutLimit";
    private static final String PREF_preference_common_vibrateForPassword = "preference_common_vibrateForPassword";
    private static final String PREF_preference_common_destroyOnMaxAttempt = "preference_common_destroyOnMaxAttempt";
    private static final String PREF_preference_common_overwriteThumbs = "preference_common_overwriteThumbs";
    private static final String PREF_preference_common_noExtensionIsText = "preference_common_noExtensionIsText";
    private static final String PREF_preference_common_secureAll = "preference_common_secureAll";
    private static final String PREF_preference_common_encryptAfterChanged = "preference_common_encryptAfterChanged";
    private static final String PREF_preference_common_deleteAfterViewIfUnchanged = "preference_common_deleteAfterViewIfUnchanged";
    private static final String PREF_preference_common_forceExit = "preference_common_forceExit";
    private static final String PREF_preference_common_showMasterPassword = "preference_common_showMasterPassword";
    private static final String PREF_preference_common_showKeyboardOnStart = "preference_common_showKeyboardOnStart";
    /**
     * Public key with no branch in onSharedPreferenceChanged, so changing it does not touch any
     * field here.
     */
    public static final String PREF_preference_common_deleteSAFRoot = "preference_common_delete_saf_root";

    public static final String PREF_preference_cloud_restore_dir = "preference_cloud_restore_dir";

    /**
     * Keys of the layout preferences; sort order and filtering mode are stored as strings and used
     * as read.
     */
    private static final String PREF_preference_layout_useThumbsForEncFiles = "preference_layout_useThumbsForEncFiles";
    private static final String PREF_preference_layout_filteringMode = "preference_layout_filteringMode";
    private static final String PREF_preference_layout_filesView = "preference_layout_filesView";
    private static final String PREF_preference_layout_sortOrder = "preference_layout_sortOrder";
    private static final String PREF_preference_layout_dontHideFromRecent = "preference_layout_dontHideFromRecent";
    private static final String PREF_preference_layout_fontSize = "preference_layout_fontSize";

    /**
     * Public key for a flag that records whether the recent-changes dialog was shown; it is read
     * and written outside this class.
     */
    public static final String PREF_RECENT_CHANGES_SHOWN = "preference_RECENT_CHANGES_SHOWN";

    /**
     * Keys of the backup preferences; both map to boolean fields that default to false.
     */
    private static final String PREF_preference_backup_useSendChooser = "preference_backup_useSendChooser";
    private static final String PREF_preference_backup_fullBackup = "preference_backup_fullBackup";

    // Preference values
    public static final String PREF_fontSize_medium = "medium";
    /**
     * Font size values; fontSize holds whichever string is stored, and medium is the default.
     */
    public static final String PREF_fontSize_large = "large";

    /**
     * Only this exact value of the files-view preference selects the folder view; any other text
     * selects the flat list.
     */
    private static final String PREF_filesView_folder = "folder";

    /**
     * Filtering values are tested with contains, so a stored value that holds both words turns on
     * folder and file filtering together.
     */
    private static final String FILTERING_folder = "folder";
    private static final String FILTERING_files = "files";

    // -------------------------------------------------------------------------------------------
    // Static functions

    public static EncMan getInstance() {
        // Returns the instance stored by onCreate; callers outside an activity context rely on it.
        return _THIS;
    }

    // -------------------------------------------------------------------------------------------
    // Instance fields & constructors

    /**
     * By this persistence provider - communicates with the database.
     */
    public PersistenceProvider db;
    /**
     * Cache of disk-match entries, built on demand by getCurrentDiskMatch and set back to null by
     * resetDiskMatch when the filtering preference changes.
     */
    private DiskMatch currentDiskMatch;

    private ManagedFolder rootFolder; // folder tree built from the managed files
    /**
     * Cleared and refilled in place by readManagedFilesList, so any reference returned earlier by
     * getManagedFileOnlyList sees the new content; the lite item limit is checked against its
     * size.
     */
    private List<ManagedFile> managedFileOnlyList = new ArrayList<ManagedFile>(); // just the real secret files
    /**
     * Rebuilt from isDecrypted on each read; encryption and decryption add to it, while deleteOrig
     * and unManage remove from it; secureAll works through a copy of it.
     */
    private HashSet<ManagedFile> unencryptedFileSet = new HashSet<ManagedFile>(); // only these files of the before set are currently decrypted
    /**
     * Queried by renameFilePath to refuse name clashes and by onFirstUsage; holds only what
     * readManagedFilesList and the manage and unmanage methods put in.
     */
    private HashSet<String> alreadyManagedFileSet = new HashSet<String>(); // Paths of already manages files - used to not manage files twice

    /**
     * One entry per activity class: a second activity of the same class replaces the first, so
     * exit finishes only the most recent of each class.
     */
    private HashMap<Class, Activity> activityStack = new HashMap<Class, Activity>();

    // preference variables

    private boolean forceExit = true;
    /**
     * While true, checkMasterKey treats the entered key as a new master key and initializes the
     * database instead of checking the challenge.
     */
    private boolean initMode = false;
    /**
     * SQL ORDER BY clause passed to db.selectFiles by selectAllEntries; it comes straight from the
     * sort-order preference.
     */
    private String sortOrder = "title ASC";

    /**
     * Zero means the database is never destroyed after wrong keys; set to zero by the "NOTHING"
     * preference value or by unparsable text.
     */
    private int maxFailures = MAX_FAILURES_DEFAULT;
    /**
     * Holds the raw font-size preference string; it is not checked against the two known values.
     */
    public String fontSize = PREF_fontSize_medium;
    /**
     * Chooses between the folder activity and the list activity in openManagedList.
     */
    public boolean useFolderView = true;
    public boolean deleteAfterViewingWithoutConfirm = false;
    public boolean encryptAfterChangedWithoutConfirm = false;
    /**
     * Default pair matches the default filtering value "folder": folder filters on, file filters
     * off.
     */
    public boolean respectFolderFilters = true;
    public boolean respectFileFilters = false;
    public boolean hardThumbnailRemoval = true;
    public boolean treatFilesWithoutExtensionAsText = true;
    /**
     * Read by callers deciding whether to run secureAll when leaving; this class only stores it.
     */
    public boolean secureAllOnExit = false;
    public boolean showMasterPassword = false;

    /**
     * Exposed defaults for the encryption options; callers pass deleteOriginalOnEncryption into
     * newManagedFile, while secureAll itself reads deleteEmptyFoldersOnEncryption.
     */
    public boolean deleteOriginalOnEncryption = false;
    public boolean deleteEmptyFoldersOnEncryption = false;
    public boolean deleteTextEditorBackupFiles = false;
    public boolean deleteThinkFreeBackupFiles = false;
    public boolean deleteKingsoftBackupFiles = false;
    /**
     * When true, key files are written after encryption, root changes, re-encryption of all keys
     * and restores.
     */
    public boolean backupKeys = false;
    /**
     * When true, encryptFile decrypts the new file again and compares hashes before marking the
     * record as encrypted.
     */
    public boolean validateOnEncryption = false;
    /**
     * When true, encryptFile takes a bitmap from media files before encrypting and stores it as an
     * encrypted thumbnail.
     */
    public boolean useEncryptedThumbnails = true;
    /**
     * Warning threshold in kilobytes; an unparsable preference leaves the previous value.
     */
    public int warnLimitInKb = DEFAULT_WARN_LIMIT;

    public boolean useSendChooserOnBackup = false;
    public boolean fullBackup = false;

    public boolean dontHideAppFromRecentList = false;

    // -------------------------------------------------------------------------------------------
    // Application lifecycle and preferences

    /**
     * Standard method for an application: trigger application object initialization.
     * This code is only exected for the whole system and not one instance per activity.
     * The application object is a singleton - exactly one instance per process.
     */
    @Override
    public void onCreate() {

        // The framework call comes first, then the instance is published so that getInstance works
        // for code reached during the rest of initialization.
        super.onCreate();
        _THIS = this;

        // Init Shared preferences ...

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each preference follows the same pattern: if the key is missing, a default is committed,
        // then the value is applied through onSharedPreferenceChanged. The explicit apply is
        // needed because the listener is not registered until after this block.
        if (!preferences.contains(PREF_preference_encryption_algorithm)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_preference_encryption_algorithm, DEFAULT_CIPHER.toString());
            editor.commit();
        }
        // Loads the stored cipher name into DEFAULT_CIPHER whether it was just written or already
        // present.
        onSharedPreferenceChanged(preferences, PREF_preference_encryption_algorithm, true);
        if (!preferences.contains(PREF_preference_wipe_method)) {
            SharedPreferences.Editor editor = preferences.edit();
            // The wipe method is stored as text, so the default is the string "1", which parses to
            // the initial DEFAULT_WIPE value.
            editor.putString(PREF_preference_wipe_method, "1");
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_wipe_method, true);
        if (!preferences.contains(PREF_preference_encryption_size_warning)) {
            SharedPreferences.Editor editor = preferences.edit();
            // Stored as a string because the size warning is read with getString and parsed.
            editor.putString(PREF_preference_encryption_size_warning, Integer.toString(DEFAULT_WARN_LIMIT));
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_encryption_size_warning, true);
        if (!preferences.contains(PREF_preference_encryption_delete_original)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_encryption_delete_original, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_encryption_delete_original, false);
        if (!preferences.contains(PREF_preference_encryption_delete_empty_folders)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_encryption_delete_empty_folders, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_encryption_delete_empty_folders, false);
        if (!preferences.contains(PREF_preference_encryption_delete_text_backups)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_encryption_delete_text_backups, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_encryption_delete_text_backups, false);
        if (!preferences.contains(PREF_preference_encryption_delete_thinkfree_backups)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_encryption_delete_thinkfree_backups, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_encryption_delete_thinkfree_backups, false);
        if (!preferences.contains(PREF_preference_encryption_delete_kingsoft_backups)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_encryption_delete_kingsoft_backups, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_encryption_delete_kingsoft_backups, false);
        if (!preferences.contains(PREF_preference_encryption_key_backup)) {
            SharedPreferences.Editor editor = preferences.edit();
            // Key backup and validation default to true, unlike the field initializers, so on
            // first start both features are on once these values are applied.
            editor.putBoolean(PREF_preference_encryption_key_backup, true);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_encryption_key_backup, false);
        if (!preferences.contains(PREF_preference_encryption_validate)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_encryption_validate, true);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_encryption_validate, false);
        if (!preferences.contains(PREF_preference_common_deleteAfterViewIfUnchanged)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_common_deleteAfterViewIfUnchanged, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_deleteAfterViewIfUnchanged, false);
        if (!preferences.contains(PREF_preference_common_encryptAfterChanged)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_common_encryptAfterChanged, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_encryptAfterChanged, false);
        if (!preferences.contains(PREF_preference_common_forceExit)) {
            SharedPreferences.Editor editor = preferences.edit();
            // forceExit defaults to true here and in the field, so exit ends the process unless
            // the user turns this off.
            editor.putBoolean(PREF_preference_common_forceExit, true);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_forceExit, true);
        if (!preferences.contains(PREF_preference_common_secureAll)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_common_secureAll, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_secureAll, true);
        if (!preferences.contains(PREF_preference_common_showMasterPassword)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_common_showMasterPassword, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_showMasterPassword, true);
        if (!preferences.contains(PREF_preference_common_showKeyboardOnStart)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_common_showKeyboardOnStart, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_showKeyboardOnStart, true);
        if (!preferences.contains(PREF_preference_common_vibrateForPassword)) {
            SharedPreferences.Editor editor = preferences.edit();
            // Stored as a decimal string of VIBRATE_DEFAULT so the parse below succeeds on first
            // start.
            editor.putString(PREF_preference_common_vibrateForPassword, Integer.toString(VIBRATE_DEFAULT));
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_vibrateForPassword, true);
        if (!preferences.contains(PREF_preference_common_overwriteThumbs)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_common_overwriteThumbs, true);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_overwriteThumbs, true);
        if (!preferences.contains(PREF_preference_layout_useThumbsForEncFiles)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_layout_useThumbsForEncFiles, true);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_layout_useThumbsForEncFiles, true);
        if (!preferences.contains(PREF_preference_common_noExtensionIsText)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_common_noExtensionIsText, true);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_noExtensionIsText, true);
        if (!preferences.contains(PREF_preference_layout_fontSize)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_preference_layout_fontSize, PREF_fontSize_medium);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_layout_fontSize, true);
        if (!preferences.contains(PREF_preference_layout_filesView)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_preference_layout_filesView, PREF_filesView_folder);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_layout_filesView, true);
        if (!preferences.contains(PREF_preference_layout_sortOrder)) {
            SharedPreferences.Editor editor = preferences.edit();
            // The same literal as the field initializer, so the first query uses this order.
            editor.putString(PREF_preference_layout_sortOrder, "title ASC");
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_layout_sortOrder, true);
        if (!preferences.contains(PREF_preference_layout_filteringMode)) {
            SharedPreferences.Editor editor = preferences.edit();
            // The default filtering value turns on folder filtering only.
            editor.putString(PREF_preference_layout_filteringMode, FILTERING_folder);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_layout_filteringMode, true);
        if (!preferences.contains(PREF_preference_layout_dontHideFromRecent)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_layout_dontHideFromRecent, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_layout_dontHideFromRecent, true);
        if (!preferences.contains(PREF_preference_common_destroyOnMaxAttempt)) {
            SharedPreferences.Editor editor = preferences.edit();
            // Stored as a decimal string; the special value "NOTHING" is handled when it is read.
            editor.putString(PREF_preference_common_destroyOnMaxAttempt, Integer.toString(MAX_FAILURES_DEFAULT));
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_destroyOnMaxAttempt, true);
        if (!preferences.contains(PREF_preference_common_timeoutLimit)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_preference_common_timeoutLimit, Integer.toString(TIMEOUT_DEFAULT));
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_common_timeoutLimit, true);
        if (!preferences.contains(PREF_preference_backup_useSendChooser)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_backup_useSendChooser, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_backup_useSendChooser, true);
        if (!preferences.contains(PREF_preference_backup_fullBackup)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_backup_fullBackup, false);
            editor.commit();
        }
        onSharedPreferenceChanged(preferences, PREF_preference_backup_fullBackup, true);

        // Registered only after all defaults are committed, so those commits do not reach this
        // listener; later edits from the settings screen do.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // The database provider is created after the settings are applied; applying the filtering
        // preference only clears the disk-match cache and does not need db yet.
        db = PersistenceProvider.getInstance(this);

        // Icon lookup needs the application resources before any file list is shown.
        FileIconHelper.init(getResources());
    }

    /**
     * Framework callback for edits after registration; it forwards to the three-argument form with
     * init false.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Delegates so that first start and later changes share one mapping from key to field.
        onSharedPreferenceChanged(sharedPreferences, key, false);
    }

    /**
     * Dispatches on the key; keys with no branch are ignored. Parse failures behave differently by
     * key: wipe method and warn limit keep their old value, timeout and vibrate fall back to their
     * defaults, and destroy-on-max-attempt becomes 0. The init argument does not change which
     * branch runs.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key, boolean init) {
        String s;
        int i;
        if (PREF_preference_encryption_algorithm.equals(key)) {
            s = sharedPreferences.getString(PREF_preference_encryption_algorithm, DEFAULT_CIPHER.toString());
            // Replaces the static default cipher; files that are already managed keep the
            // algorithm set on them.
            DEFAULT_CIPHER = CipherParam.getInstance(s);
        } else if (PREF_preference_wipe_method.equals(key)) {
            s = sharedPreferences.getString(PREF_preference_wipe_method, Integer.toString(DEFAULT_WIPE));
            try {
                // A non-numeric string keeps the previous DEFAULT_WIPE because the assignment sits
                // inside the try.
                DEFAULT_WIPE = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // ignore
            }
        } else if (PREF_preference_encryption_size_warning.equals(key)) {
            s = sharedPreferences.getString(PREF_preference_encryption_size_warning, Integer.toString(DEFAULT_WARN_LIMIT));
            try {
                // Same pattern: the field is assigned only on a successful parse.
                warnLimitInKb = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // ignore
            }
        } else if (PREF_preference_encryption_key_backup.equals(key)) {
            backupKeys = sharedPreferences.getBoolean(PREF_preference_encryption_key_backup, false);

        } else if (PREF_preference_encryption_validate.equals(key)) {
            validateOnEncryption = sharedPreferences.getBoolean(PREF_preference_encryption_validate, false);

        } else if (PREF_preference_encryption_delete_original.equals(key)) {
            deleteOriginalOnEncryption = sharedPreferences.getBoolean(PREF_preference_encryption_delete_original, false);

        } else if (PREF_preference_encryption_delete_empty_folders.equals(key)) {
            deleteEmptyFoldersOnEncryption = sharedPreferences.getBoolean(PREF_preference_encryption_delete_empty_folders, false);

        } else if (PREF_preference_encryption_delete_text_backups.equals(key)) {
            deleteTextEditorBackupFiles = sharedPreferences.getBoolean(PREF_preference_encryption_delete_text_backups, false);

        } else if (PREF_preference_encryption_delete_thinkfree_backups.equals(key)) {
            deleteThinkFreeBackupFiles = sharedPreferences.getBoolean(PREF_preference_encryption_delete_thinkfree_backups, false);

        } else if (PREF_preference_encryption_delete_kingsoft_backups.equals(key)) {
            deleteKingsoftBackupFiles = sharedPreferences.getBoolean(PREF_preference_encryption_delete_kingsoft_backups, false);

        } else if (PREF_preference_common_timeoutLimit.equals(key)) {
            s = sharedPreferences.getString(PREF_preference_common_timeoutLimit, Integer.toString(TIMEOUT_DEFAULT));
            // Preset so that a failed parse still passes a defined timeout to UsageChecker.
            i = TIMEOUT_DEFAULT;
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // ignore
            }
            // The timeout is pushed into UsageChecker instead of being kept in this class.
            UsageChecker.setTimeout(i);
        } else if (PREF_preference_common_destroyOnMaxAttempt.equals(key)) {
            s = sharedPreferences.getString(PREF_preference_common_destroyOnMaxAttempt, Integer.toString(MAX_FAILURES_DEFAULT));
            // "NOTHING" maps to zero failures, which checkMasterKey reads as never destroying the
            // database.
            if ("NOTHING".equals(s)) {
                maxFailures = 0;
            } else {
                // Starts at zero, so text such as "abc" also disables destruction, the same as
                // "NOTHING"; "5" sets a limit of five.
                i = 0;
                try {
                    i = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    // ignore
                }
                maxFailures = i;
            }
        } else if (PREF_preference_layout_filesView.equals(key)) {
            // True only for the exact value "folder"; a missing key also yields true through the
            // default.
            useFolderView = PREF_filesView_folder.equals(sharedPreferences.getString(PREF_preference_layout_filesView, PREF_filesView_folder));

        } else if (PREF_preference_layout_sortOrder.equals(key)) {
            sortOrder = sharedPreferences.getString(PREF_preference_layout_sortOrder, "title ASC");

        } else if (PREF_preference_layout_filteringMode.equals(key)) {
            String filtering = sharedPreferences.getString(PREF_preference_layout_filteringMode, FILTERING_folder);
            // Both flags come from one string by substring tests; the disk-match cache is reset
            // because its filtering depends on them.
            respectFolderFilters = filtering.contains(FILTERING_folder);
            respectFileFilters = filtering.contains(FILTERING_files);
            // Only nulls the cache; the next getCurrentDiskMatch call reloads entries from the
            // database.
            resetDiskMatch();

        } else if (PREF_preference_layout_dontHideFromRecent.equals(key)) {
            dontHideAppFromRecentList = sharedPreferences.getBoolean(PREF_preference_layout_dontHideFromRecent, false);

        } else if (PREF_preference_layout_fontSize.equals(key)) {
            fontSize = sharedPreferences.getString(PREF_preference_layout_fontSize, PREF_fontSize_medium);

        } else if (PREF_preference_common_deleteAfterViewIfUnchanged.equals(key)) {
            deleteAfterViewingWithoutConfirm = sharedPreferences.getBoolean(PREF_preference_common_deleteAfterViewIfUnchanged, false);

        } else if (PREF_preference_common_encryptAfterChanged.equals(key)) {
            encryptAfterChangedWithoutConfirm = sharedPreferences.getBoolean(PREF_preference_common_encryptAfterChanged, false);

        } else if (PREF_preference_common_forceExit.equals(key)) {
            forceExit = sharedPreferences.getBoolean(PREF_preference_common_forceExit, true);

        } else if (PREF_preference_common_secureAll.equals(key)) {
            secureAllOnExit = sharedPreferences.getBoolean(PREF_preference_common_secureAll, false);

        } else if (PREF_preference_common_showMasterPassword.equals(key)) {
            showMasterPassword = sharedPreferences.getBoolean(PREF_preference_common_showMasterPassword, false);

        } else if (PREF_preference_common_showKeyboardOnStart.equals(key)) {
            SHOW_KEYBOARD_ON_START = sharedPreferences.getBoolean(PREF_preference_common_showKeyboardOnStart, false);

        } else if (PREF_preference_common_vibrateForPassword.equals(key)) {
            // The string is parsed below and falls back to VIBRATE_DEFAULT when it is not a
            // number.
            s = sharedPreferences.getString(PREF_preference_common_vibrateForPassword, Integer.toString(TIMEOUT_DEFAULT));
            i = VIBRATE_DEFAULT;
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // ignore
            }
            // Static, so readers use EncMan.VIBRATE_TIME without an instance.
            VIBRATE_TIME = i;
        } else if (PREF_preference_common_overwriteThumbs.equals(key)) {
            hardThumbnailRemoval = sharedPreferences.getBoolean(PREF_preference_common_overwriteThumbs, true);

        } else if (PREF_preference_layout_useThumbsForEncFiles.equals(key)) {
            useEncryptedThumbnails = sharedPreferences.getBoolean(PREF_preference_layout_useThumbsForEncFiles, true);

        } else if (PREF_preference_common_noExtensionIsText.equals(key)) {
            treatFilesWithoutExtensionAsText = sharedPreferences.getBoolean(PREF_preference_common_noExtensionIsText, true);

        } else if (PREF_preference_backup_useSendChooser.equals(key)) {
            useSendChooserOnBackup = sharedPreferences.getBoolean(PREF_preference_backup_useSendChooser, false);

        } else if (PREF_preference_backup_fullBackup.equals(key)) {
            fullBackup = sharedPreferences.getBoolean(PREF_preference_backup_fullBackup, false);
        }
    }

    // -------------------------------------------------------------------------------------------

    /**
     * @return true, if very first call to this method after App was installed.
     */
    public boolean onFirstUsage() {
        // The flag is cleared on the first call whatever the outcome, so later calls return false.
        // The first call returns true only if no managed paths are in memory yet.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as true, so the very first call after installation sees true.
        boolean ret = preferences.getBoolean(PREF_preference_first_usage, true);
        if (ret) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_preference_first_usage, false);
            editor.commit();
            // The set holds only what readManagedFilesList or the manage methods put in, so
            // calling this before the list is loaded reports first usage even when the database
            // has rows.
            if (!getAlreadyManagedFilePathes().isEmpty()) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Check the correctness of a masterKey.
     * This can also be done as a "change master password request". In this case both
     * old and new masterKey are involved and we need to de-crypt and re-crypt all secrets
     * with the new masterKey!
     * <p/>
     * The result code is encoded :
     * <p/>
     * CHECK_OK: masterKey OK
     * CHECK_INIT: first time, database was initialized
     * CHECK_SHORT: master key too short
     * CHECK_FALSE: wrong masterKey
     * CHECK_LIMIT: limit of failures reached
     * CHECK_CORRUPT: database corrupt
     *
     * @param masterKeyChar        new masterKey as char[]
     * @param change               initialize or master key change?
     * @param sendFileModeNrOfFile number of files to be sent, 0 if not called for sending
     * @return a result with a text still to be usable for user dialogs
     * @throws Exception
     */
    public CheckResult checkMasterKey(CharSequence masterKeyChar, boolean change, int sendFileModeNrOfFile) throws Exception {

        // i first holds the checkChallenge result and, in the failure branch, is turned into the
        // count of earlier failures.
        int i;
        String txt;
        CheckResult result;

        // The key object is built before the branch; its constructor can throw, which is why the
        // method declares Exception.
        SecretKey masterKey = new SecretKey(masterKeyChar);

        // In init mode the key is not checked; it becomes the new master key if it is long enough.
        if (initMode) { //  (1) First time use - must be a master init
            // Minimum length is six characters: "abcde" gives CHECK_SHORT and keeps init mode,
            // "abcdef" initializes.
            if (masterKeyChar.length() < 6) {
                result = new CheckResult(CHECK_SHORT, getResources().getString(R.string.alert_masterkey_to_short), 1);
            } else {
                // Set before initDatabase because the challenge stored there is created from the
                // current master key.
                CryptoProvider.setMasterKey(masterKey, false);
                initDatabase();
                // Cleared only after a successful init, so a short key lets the user try again in
                // init mode.
                initMode = false;
                result = new CheckResult(CHECK_INIT); // needs further user dialog
            }
        } else { // (2) change or other use
            // The change flag lets CryptoProvider undo the switch with undoMasterKeyChange if the
            // challenge fails.
            CryptoProvider.setMasterKey(masterKey, change);
            // As this method reads it: zero or more means accepted with that many earlier failed
            // attempts, -1 means the database is corrupt, and below -1 means the key was rejected.
            i = db.checkChallenge();
            // On success the message is assembled from localized pieces: the base text, then a
            // send or open suffix, then a warning if there were earlier failures.
            if (i >= 0) { // success
                if (change) {
                    txt = getResources().getString(R.string.alert_masterchange_was_correct);
                } else {
                    if (i == 0) { // (1) NO FAILED MASTERKEYS BEFORE
                        txt = getResources().getString(R.string.alert_masterkey_was_correct);
                        if (sendFileModeNrOfFile > 0) {
                            if (sendFileModeNrOfFile > 1) {
                                // With 3 files to send, the send_n text is formatted with 3; with
                                // exactly 1, the singular text is appended instead.
                                txt += String.format(getResources().getString(R.string.alert_masterkey_was_correct_send_n), sendFileModeNrOfFile);
                            } else {
                                txt += getResources().getString(R.string.alert_masterkey_was_correct_send);
                            }
                        } else {
                            txt += getResources().getString(R.string.alert_masterkey_was_correct_open);
                        }
                    } else {
                        if (i == 1) { // (2) ONE FAILED MASTERKEYS BEFORE
                            txt = getResources().getString(R.string.alert_masterkey_was_correct);
                            if (sendFileModeNrOfFile > 0) {
                                if (sendFileModeNrOfFile > 1) {
                                    txt += String.format(getResources().getString(R.string.alert_masterkey_was_correct_send_n), sendFileModeNrOfFile);
                                } else {
                                    txt += getResources().getString(R.string.alert_masterkey_was_correct_send);
                                }
                            } else {
                                txt += getResources().getString(R.string.alert_masterkey_was_correct_open);
                            }
                            txt += getResources().getString(R.string.alert_masterkey_was_correct_wfb1);
                        } else { // (3) MORE FAILED MASTERKEYS BEFORE
                            txt = getResources().getString(R.string.alert_masterkey_was_correct);
                            if (sendFileModeNrOfFile > 0) {
                                if (sendFileModeNrOfFile > 1) {
                                    txt += String.format(getResources().getString(R.string.alert_masterkey_was_correct_send_n), sendFileModeNrOfFile);
                                } else {
                                    txt += getResources().getString(R.string.alert_masterkey_was_correct_send);
                                }
                            } else {
                                txt += getResources().getString(R.string.alert_masterkey_was_correct_open);
                            }
                            // With i failures before, e.g. 4, the warning text is formatted with
                            // that count; exactly one failure uses its own text.
                            txt += String.format(getResources().getString(R.string.alert_masterkey_was_correct_wfb), i);
                        }
                    }
                }

                // Migration runs only on a normal login, not on a master key change.
                if (!change) {
                    // Mode 0 is not migrated; the user only gets a notice appended to the message.
                    if (PersistenceProvider.MODE == 0) {
                        txt += "\n\nMigration from version lower than V1.3 no more supported!!!";
                    } else if (PersistenceProvider.MODE == 1) {
                        // Re-encrypts all file keys with the same key; the decryption step uses
                        // the current MODE, so old-scheme keys are read before MODE is raised to
                        // LATEST_MODE.
                        int ok = reEncryptAll(masterKeyChar);
                        if (ok >= 0) {
                            PersistenceProvider.MODE = PersistenceProvider.LATEST_MODE;
                            txt += "\n\nDatabase migration (V2.4) was successfully performed.";
                        } else {
                            txt += "\n\nDatabase re-encryption for migration to V2.4 failed!";
                        }
                    }
                }
                // a warning about failed attempts before is shown longer
                result = new CheckResult(CHECK_OK, txt, (change || i == 0) ? 0 : 1);
            } else { // fail
                // A failed change restores the previous key, while a failed login clears it so
                // that no wrong key stays active.
                if (change) {
                    CryptoProvider.undoMasterKeyChange();
                } else {
                    CryptoProvider.setMasterKey(null, false); // finally do not use the failed key
                }
                // Corruption is reported without counting against the failure limit.
                if (i == -1) { // Database corrupt
                    result = new CheckResult(CHECK_CORRUPT);
                } else { // (i<-1) master key was wrong, but not delete yet
                    if (maxFailures > 0) {
                        // Converts the challenge result into a failure count: -4 becomes 3. With
                        // maxFailures 7 that leaves 4 tries, so the "more" text shows 4; at 6
                        // failures the final warning appears; at 7 or more CHECK_LIMIT is
                        // returned.
                        i = -i - 1;
                        if (i >= maxFailures) { // delete database
                            result = new CheckResult(CHECK_LIMIT);
                        } else if ((maxFailures - i) == 1) {
                            result = new CheckResult(CHECK_FALSE, getResources().getString(R.string.alert_masterkey_was_wrong_final), 1);
                        } else { // -i<maxFailures
                            String res = getResources().getString(R.string.alert_masterkey_was_wrong_more);
                            result = new CheckResult(CHECK_FALSE, String.format(res, maxFailures - i), 1);
                        }
                    } else { // maxFailures == 0 ; NEVER DELETE DATABASE
                        // With no limit, every wrong key gets the same plain message and nothing
                        // is counted down.
                        result = new CheckResult(CHECK_FALSE, getResources().getString(R.string.alert_masterkey_was_wrong), 1);
                    }
                }
            }
        }
        // CHECK_INIT and CHECK_LIMIT results carry no text; the caller chooses the dialog for
        // them.
        return result;
    }

    /**
     * Static pass-through to CryptoProvider, usable before an instance is at hand.
     */
    public static boolean isInitialized() {
        return CryptoProvider.isInitialized();
    }

    /**
     * @return 1 if initial call after a fresh installation
     */
    public int initialDatabaseCheck(Context context) {

        // The app directory and crypto setup come before the version read, which needs the
        // database in place.
        FileIoHandling.initAppDirectory(context);
        CryptoUtil.init();

        int version = db.getDataModelVersion();
        Log.d(TAG, "EncMan.initialDatabaseCheck version=" + version + ", CURRENT_MODEL_VERSION="
                + PersistenceProvider.CURRENT_MODEL_VERSION);
        // A version of zero or less is treated as a fresh installation and returns 1.
        if (version <= 0) {
            return 1;
        } else if (version < PersistenceProvider.CURRENT_MODEL_VERSION) {
            try {
                db.tryUpdateDb(version);
            } catch (Exception e) {
                Log.e(TAG, "EncMan.initialDatabaseCheck tryUpdateDb failed", e);
            }
        }
        return 0;
    }

    public void initDatabase() {
        // The challenge is derived from the master key that checkMasterKey has just set;
        // db.initDatabase stores it for later checkChallenge calls.
        String[] cr = CryptoProvider.createChallenge();
        db.initDatabase(cr);
        // New databases are seeded with the default disk-match entries taken from resources.
        DiskMatch diskMatch = DiskMatch.getDefault(getResources());
        db.insertDiskMatchEntries(diskMatch.getDiskMatchEntries());
    }

    /**
     * Picks the folder or flat-list activity from useFolderView and hands over the wanted
     * directory.
     */
    public void openManagedList(Activity activity, String wantedDirectory) {
        Intent intent = new Intent();
        intent.setClass(this, useFolderView ? ManagedFileFolder.class : ManagedFileList.class);
        intent.putExtra(EXTRA_OPEN_DIR_IN_MANAGER, wantedDirectory);
        activity.startActivity(intent);
    }

    public void resetDiskMatch() {
        // Forces the next getCurrentDiskMatch to reload entries from the database.
        currentDiskMatch = null;
    }

    public DiskMatch getCurrentDiskMatch() {
        // Lazy build; the same object is returned until resetDiskMatch clears it.
        if (currentDiskMatch == null) {
            ArrayList<DiskMatchEntry> l = db.getAllDiskMatchEntries();
            currentDiskMatch = new DiskMatch(l);
        }
        return currentDiskMatch;
    }

    /**
     * Called after too many wrong keys: it destroys the database and the app directory, then
     * forces a full exit so no state stays in memory.
     */
    public void limitFailuresReached(Activity from) {
        db.destroyDatabase();
        FileIoHandling.deleteAppDirectory();
        Toast.makeText(this, R.string.alert_database_destroyed, Toast.LENGTH_LONG).show();
        // Overrides the user's preference so that exit ends the process with System.exit.
        forceExit = true;
        exit(from);
    }

    // -------------------------------------------------------------------------------------------

    public List<ManagedFile> getManagedFileOnlyList() {
        // Returns the live list, not a copy; it is empty until readManagedFilesList has run.
        return managedFileOnlyList;
    }

    public HashSet<ManagedFile> getUnencryptedFiles() {
        // Null guard; the field is initialized at construction, so this only matters if it is ever
        // set to null.
        if (unencryptedFileSet == null) {
            unencryptedFileSet = new HashSet<ManagedFile>();
        }
        return unencryptedFileSet;
    }

    public boolean hasUnencryptedFiles() {
        // True when at least one managed file currently has its plain copy on disk.
        return (unencryptedFileSet != null && unencryptedFileSet.size() > 0);
    }

    public void clearUnencrypted() {
        unencryptedFileSet.clear();
    }

    public void addUnencrypted(ManagedFile managedFile) {
        unencryptedFileSet.add(managedFile);
    }

    public void removeUnencrypted(ManagedFile managedFile) {
        unencryptedFileSet.remove(managedFile);
    }

    /**
     * Builds a fresh set of managed files whose encrypted file does not exist on disk.
     */
    public HashSet<ManagedFile> getUnaccessibleFiles() {
        HashSet<ManagedFile> ret = new HashSet<ManagedFile>();
        for (ManagedFile managedFile : managedFileOnlyList) {
            if (!managedFile.encExists()) {
                ret.add(managedFile);
            }
        }
        return ret;
    }

    public HashSet<String> getAlreadyManagedFilePathes() {
        if (alreadyManagedFileSet == null) {
            alreadyManagedFileSet = new HashSet<String>();
        }
        return alreadyManagedFileSet;
    }

    /**
     * Exact string match on the stored file path; no normalization is done here.
     */
    public boolean isAlreadyManaged(String filePath) {
        return alreadyManagedFileSet.contains(filePath);
    }

    public void addAlreadyManaged(String filePath) {
        alreadyManagedFileSet.add(filePath);
    }

    public void removeAlreadyManaged(String filePath) {
        alreadyManagedFileSet.remove(filePath);
    }

    public void clearAlreadyManaged() {
        alreadyManagedFileSet.clear();
    }

    /**
     * Reloads the records and rebuilds both caches. The cursor columns are mapped by position, and
     * indexes 10 and 8 are passed out of order to match the ManagedFile constructor. If the query
     * fails, the list is emptied but the two sets keep their old content.
     */
    public List<ManagedFile> readManagedFilesList(boolean updateExcludeList) {
        Cursor c = selectAllEntries(null, null);
        managedFileOnlyList.clear();
        if (c == null) {
            return managedFileOnlyList;
        }
        try {
            while (c.moveToNext()) {
                managedFileOnlyList.add(
                        new ManagedFile(
                                c.getLong(0),  c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                                c.getString(5),  c.getString(6), c.getString(7),
                                c.getLong(10), c.getLong(8), c.getString(9), c.getLong(11), c.getString(12)));
            }
        } finally {
            // The cursor is closed even if a ManagedFile constructor throws.
            c.close();
        }

        // Both sets are rebuilt from the fresh list: decrypted records go into the unencrypted
        // set, and every path goes into the managed-path set.
        clearUnencrypted();
        clearAlreadyManaged();
        for (ManagedFile f : managedFileOnlyList) {
            if (f.isDecrypted()) {
                addUnencrypted(f);
            }
            addAlreadyManaged(f.getFilePath());
        }
        return  managedFileOnlyList;
    }

    /**
     * Creates the root once from the start root and then refills it on each call, so holders of
     * the old root object see the new tree.
     */
    public ManagedFolder getRebuildedRootFolder(boolean updateExcludeList) {
        if (rootFolder == null) {
            String root = FileIoHandling.getStartRoot();
            rootFolder = new ManagedFolder(new File(root), null);
        }

        readManagedFilesList(updateExcludeList);

        // Clearing before re-adding prevents files from being added twice across rebuilds.
        rootFolder.clear();

        for (ManagedFile file : managedFileOnlyList) {
            rootFolder.addInRootLevel(file);
        }

        // now calculate numbers & sums
        rootFolder.calculateRecursionData();

        return rootFolder;
    }

    public ManagedFolder getRootFolder() {
        if (rootFolder == null) {
            // First access builds the tree, which also reads the records from the database.
            getRebuildedRootFolder(true);
        }
        return rootFolder;
    }

    public boolean renameFileTitle(long id, String title) {
        // Newlines become spaces and the ends are trimmed, so a pasted two-line title is stored on
        // one line.
        db.renameFileTitle(id, title.replace('\n', ' ').trim());
        return true;
    }

    public boolean renameFilePath(ManagedFile managedFile, String dirPath, String fileName) {
        // Builds the new path from a cleaned directory and a file name with all slashes and
        // backslashes removed; an empty directory gives "/" plus the name, so the name "a/b.txt"
        // becomes "/ab.txt".
        dirPath = TextUtil.trimCharAndBlanks(dirPath.replace('\n', ' ').trim(), "/");
        String newFilePath = (dirPath.length() == 0 ? File.separator : File.separator + TextUtil.trimCharAndBlanks(dirPath.replace('\n', ' ').trim(), "/") + File.separator)
                + fileName.replace('\n', ' ').trim().replaceAll("[/\\\\]", "");
        // A path taken by another managed file or by a file in the decryption root is refused.
        if (!newFilePath.equals(managedFile.getFilePath())
                && (isAlreadyManaged(newFilePath) || new File(managedFile.getDecryptionRoot() + newFilePath).exists())) {
            return false;
        }
        // The title is set to the whole new path, and the MIME type is recomputed from the new
        // extension.
        String newTitle = newFilePath;
        String mimeType = FileInfo.getMimeType(newFilePath);
        db.renameFileName(managedFile.get_Id(), newFilePath, newTitle, mimeType);
        return true;
    }

    /**
     * Moving the encryption root copies the encrypted file and thumbnail first, then updates the
     * database, and deletes the old files only after that succeeds. The decryption root needs only
     * the database update.
     */
    public ResultAndInfo<String> updateRoots(ManagedFile managedFile, String encryptionRoot, String decryptionRoot) {

        // Unchanged roots return an OK result with an empty string and touch nothing.
        boolean encChanged = !encryptionRoot.equals(managedFile.getEncryptionRoot());
        boolean decChanged = !decryptionRoot.equals(managedFile.getDecryptionRoot());
        ResultAndInfo<String> ret;
        if (!encChanged && !decChanged) {
            // Nothing to do!
            ret = new ResultAndInfo<String>("");
        } else {
            String sourceEncFilePath = null;
            String sourceKeyFilePath = null;
            String sourceThumbFilePath = null;
            // check existence of all needed files & directories
            if (encChanged) {
                // The fresh link path is taken before the database changes, so it still points to
                // the old location.
                sourceEncFilePath = managedFile.getLinkFilePathFresh();
                File sourceEncFile = new File(sourceEncFilePath);
                File sourceKeyFile = new File(managedFile.getKeyFilePath());
                File targetEncFile = new File(encryptionRoot, managedFile.getLinkFileName());

                // An unreadable source whose target already exists is treated as already moved,
                // and only the database is updated; otherwise error 101 is returned.
                if (! sourceEncFile.canRead()) {
                    // Maybe this was already done e.g. on an other device? Check, if the source does not exists, but the target does!
                    if (targetEncFile.exists()) {
                        // Just update the data base!
                        ret = new ResultAndInfo<String>("OK");
                        // Update in database: paths
                        try {
                            // The error set on failure is replaced by 104 below, so the caller
                            // sees the combined message.
                            db.updateRoots(managedFile.get_Id(), encryptionRoot, decryptionRoot);
                        } catch (Exception e) {
                            ret = new ResultAndInfo<String>(103,
                                    "Cannot change root folder: " + e.getMessage());
                        }
                        if (ret.isOK()) {
                            db.refetchManagedFile(managedFile);
                        } else {
                            ret = new ResultAndInfo<String>(104,
                                    "Cannot read encrypted file \"" + sourceEncFilePath + "\" and update to \"" +
                                            encryptionRoot + "\" failed!");
                        }

                        return ret;
                    } else {
                        ret = new ResultAndInfo<String>(101,
                                "Cannot read the encrypted file \"" + sourceEncFilePath + "\"");
                        return ret;
                    }
                }

                if (sourceKeyFile.exists()) {
                    sourceKeyFilePath = sourceKeyFile.getAbsolutePath();
                }
                // An existing target stops the move before anything is copied, so no file is
                // overwritten.
                if (targetEncFile.exists()) { // this should never occur!
                    ret = new ResultAndInfo<>(101,
                            "The target file \"" + targetEncFile.getAbsolutePath() + "\" already exists!");
                    return ret;
                }
                // First do save non destructive (not yet) actions
                ret = FileIoHandling.copyFile(sourceEncFile, targetEncFile);
                if (!ret.isOK()) {
                    ret = new ResultAndInfo<>(102,
                            "Cannot copy the encrypted file \"" + sourceEncFile.getAbsolutePath() + "\" to \"" +
                                    targetEncFile.getAbsolutePath() + "\": " + ret.getErrorText());
                    return ret;
                }
                // The encrypted thumbnail goes with it; its old copy is deleted with the old files.
                if (managedFile.encryptedThumbnailFileExists() && FileIoHandling.copyFile(new File(managedFile.getThumbFilePath()),
                        new File(encryptionRoot, managedFile.getThumbFileName())).isOK()) {
                    sourceThumbFilePath = managedFile.getThumbFilePath();
                }
            }

            // Start going destructive ...
            // Update in database: paths
            ret = new ResultAndInfo("OK");
            try {
                db.updateRoots(managedFile.get_Id(), encryptionRoot, decryptionRoot);
            } catch (Exception e) {
                ret = new ResultAndInfo<String>(103,
                        "Cannot change root folders: " + e.getMessage());
            }
            // Deletes run only after a successful database update; a failed delete returns -99
            // with the path left behind, so the caller can report it.
            if (ret.isOK()) {
                // Delete old files...
                if (sourceEncFilePath != null) {
                    // The key file is deleted only if the encrypted file was; the thumbnail only
                    // if both went well.
                    if (FileIoHandling.delete(sourceEncFilePath) != 0) {
                        // Remember, that we have a leaking file
                        ret = new ResultAndInfo(-99, sourceEncFilePath);
                    } else if (sourceKeyFilePath != null) {
                        if (FileIoHandling.delete(sourceKeyFilePath) != 0) {
                            // Remember, that we have a leaking file
                            ret = new ResultAndInfo(-99, sourceKeyFilePath);
                        }
                    }
                    if (ret.isOK() && sourceThumbFilePath != null && FileIoHandling.delete(sourceThumbFilePath) != 0) {
                        ret = new ResultAndInfo(-99, sourceThumbFilePath);
                    }
                }
            }
            // Refetched whether or not the update worked, so the object matches the stored row.
            db.refetchManagedFile(managedFile);
            // Backed up keys - there are no longer current
            if (backupKeys) {
                createOneKeyFile(managedFile);
            }
        }
        return ret;
    }

    public ManagedFile getManagedFileByLinkName(String linkName) {
        return db.getManagedFileByLinkName(linkName);
    }

    /**
     * Changes only the stored roots for the record with this link name and moves no files; it
     * returns false if no record matches.
     */
    public boolean updateRoots(String linkName, String encryptionRoot, String decryptionRoot) {
        ManagedFile managedFile = getManagedFileByLinkName(linkName);
        if (managedFile == null) {
            return false;
        }
        db.updateRoots(managedFile.get_Id(), encryptionRoot, decryptionRoot);
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // File Operations

    /**
     * Read content of files of an existing folder and create a new ManagedFile
     * for each of them in database. The new files are encrypted.
     *
     * @param handler               used for progress messages back to UI
     * @param folder                the folder container of all files covered by this call. can be NULL
     * @param files                 the files to be managed
     * @param encryptionRoot        the root (folder) of the encrypted files (= linkFilePath)
     * @param decryptionRoot        the root (folder) of the decrypted files
     * @param algorithm             the cryptographic algorithm for file encryption and key encid
     * @param deleteOrigAfterEncrypt if true, the original file is destroyed after encryption
     * @param deleteFolder          if true, the original folder is deleted if empty after encryption
     * @return the result of the last processed file; null if no file was processed
     */
    public ResultAndInfo<ManagedFile> newManagedFolder(Handler handler, FolderInfo folder, List<FileInfo> files,
                                                       String encryptionRoot, String decryptionRoot, String algorithm, boolean deleteOrigAfterEncrypt, boolean deleteFolder) {

        // Stays null when nothing is processed, e.g. an empty list or a limit that is already
        // reached.
        ResultAndInfo<ManagedFile> ret = null;

        // Check, if database limit is not reached by this creation and maybe reduce requests
        int max = files.size();
        // Caps the work at the lite limit: with 3 files managed and 4 requested, only the first 2
        // are processed and the rest are ignored.
        if ((getManagedFileOnlyList().size() + max) > MAX_ITEMS) {
            max = MAX_ITEMS - getManagedFileOnlyList().size();
        }

        // First - count the sum size of files for progress indication and find the biggest block size
        int totalFileSize = 0;
        // One block size, the largest needed by any of the files and at least 1024, is used for
        // all of them.
        int blockSize = 1024;
        for (int i = 0; i < max; i++) {
            FileInfo fileInfo = files.get(i);
            int fileSize = (int) fileInfo.getByteSize();
            int singleBlockSize = FileIoHandling.getBlockSize(fileSize);
            if (singleBlockSize > blockSize) {
                blockSize = singleBlockSize;
            }
            // Totals are in progress units; the int sum assumes the batch fits in an int.
            totalFileSize += files.get(i).getByteSize() / PROGRESS_BYTE_DIVIDER;
        }
        if (totalFileSize == 0) {
            // A batch of empty files would otherwise set a progress maximum of zero.
            totalFileSize = 1; // Used as zero size progress later!
        }

        // Now loop all files
        for (int i = 0; i < max; i++) {
            FileInfo fileInfo = files.get(i);
            // The counter shows i+1 of files.size(), the requested count, even when the limit cut
            // the batch short.
            String res = String.format(getResources().getString(R.string.alert_newManagedFiles_processing), i+1, files.size());
            // The first file resets the dialog to the batch total; later files only change the
            // text so progress keeps adding up.
            if (i == 0) {
                sendProgressMessage_Reset(handler, totalFileSize, res);
            } else {
                sendProgressMessage_Message(handler, res);
            }
            // resetHandler is false so the batch total is kept, and parent folders are not deleted
            // per file; the folder is handled once after the loop.
            ret = newManagedFile(handler, blockSize, false, res, fileInfo, fileInfo.getTitle(), encryptionRoot,
                    decryptionRoot, algorithm, deleteOrigAfterEncrypt, false);
            // Stops at the first failure; files processed before stay managed.
            if (!ret.isOK()) {
                return ret;
            }
        }

        // Delete folder, if neccessary
        if (deleteOrigAfterEncrypt && deleteFolder) {
            if (folder != null) {
                deleteFolderIfEmpty(folder);
            }
        }

        return ret;
    }

    /**
     * Read content of an existing file and create a new ManagedFile of it in database.
     * The new file is encrypted.
     * <p/>
     * When a file was created by copy and then encrypted then the steps are:
     * 1) copy file
     * 2) encrypt file
     * 3) persist encryption status
     * 4) (for all files:)
     * 5) on error: delete copied (unencrypted) file
     * 6) on delete: delete unencrypted file (and maybe its parent, but not in recursion)
     *
     * @param handler                   used for progress messages back to UI
     * @param blockSize                 the block size to be used for de- / encryption
     * @param resetHandler              if true, the progress is reset to the size of this file
     * @param message1                  a basic part of the message for the progress dialog
     * @param fileInfo                  an info for an file (this the File plus extra information)
     * @param newTitle                  a title for the new file (by default this is the file name)
     * @param encryptionRoot            the root (folder) of the encrypted files (= linkFilePath)
     * @param decryptionRoot            the root (folder) of the decrypted files
     * @param algorithm                 the cryptographic algorithm for file encryption and key encid
     * @param deleteOrigAfterEncrypt    if true, the original file is destroyed after encryption
     * @param deleteParentFolderIfEmpty if true, the parent folder (only) is deleted if empty
     * @return a ResultAndInfo with the new ManagedFile, if not ok with ErrorCode and Error text.
     */
    public ResultAndInfo<ManagedFile> newManagedFile(Handler handler, int blockSize, boolean resetHandler, String message1, FileInfo fileInfo, String newTitle,
                                                     String encryptionRoot, String decryptionRoot, String algorithm, boolean deleteOrigAfterEncrypt, boolean deleteParentFolderIfEmpty) {
        // Stays null through encryption unless an error occurs; null at the check below means
        // success.
        ResultAndInfo<ManagedFile> ret = null;
        String message;

        // UPDATE: database
        if (handler != null) {
            // The progress text is the caller's prefix plus the current step, so each step
            // replaces only the second part.
            message = message1 + "\n\n" + getResources().getString(R.string.alert_newManagedFile_database);
            if (resetHandler) {
                sendProgressMessage_Reset(handler, (int) (fileInfo.getByteSize() / PROGRESS_BYTE_DIVIDER), message);
            } else {
                sendProgressMessage_Message(handler, message);
            }
        }
        // The record is built from the file info with the chosen title and roots, then inserted
        // before encryption so that the encryption step works on a stored record.
        ManagedFile managedFile = new ManagedFile(fileInfo, newTitle, encryptionRoot, decryptionRoot);
        managedFile.setEncAlg(algorithm);
        try {
            // An insert failure returns -1 before any file is written.
            db.insertManagedFile(managedFile);
        } catch (Exception e) {
            Log.e(TAG, "Failed to add new managed file to database!", e);
            return new ResultAndInfo<ManagedFile>(-1,
                    "Failed to add new managed file to database!\n" + e.getMessage());
        }

        // New wanted filename (= linkName) has been calculated!
        try {
            // ENCRYPT : -> GENERATES HASH, encid, KEY, persist encrypted KEY and set encrypted=1
            ResultAndInfo<String> ret1 = encryptFile(handler, blockSize, message1, managedFile);
            // Any non-zero code is an error; the result is wrapped to keep its code and text.
            if (ret1.getErrorCode() != 0) {
                ret = new ResultAndInfo<ManagedFile>(ret1);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to encrypt new managed file!", e);
            ret = new ResultAndInfo<ManagedFile>(-1,
                    "Failed to encrypt new managed file!\n" + e.getMessage());
        }

        // An error removes the inserted row. An id of 0 or less means there is no row to remove.
        if (ret != null) {
            // On errors : we start a roll back of the insert
            try {
                // The rollback deletes only the row; an encrypted file already written is not
                // removed here.
                long id = managedFile.get_Id();
                if (id > 0) {
                    db.deleteManagedFile(id);
                }
            } catch (Exception eDelete) {
                Log.e(TAG, "Failed to delete database entry after encryption failed!", eDelete);
            }
        } else {
            // After success the path counts as managed, and the file counts as decrypted because
            // its plain original is still on disk until deleteOrig removes it from the set.
            addAlreadyManaged(managedFile.getFilePath());
            addUnencrypted(managedFile);

            // DESTROY ORIGINAL
            if (deleteOrigAfterEncrypt) {
                if (handler != null) {
                    message = message1 + "\n\n" + getResources().getString(R.string.alert_newManagedFile_wipe);
                    sendProgressMessage_Message(handler, message);
                }
                // deleteAfterInitialManage is true, so a failed wipe yields -99 with a message
                // naming the path.
                ResultAndInfo<String> ret1 = deleteOrig(managedFile, deleteParentFolderIfEmpty, true);
                if (!ret1.isOK()) {
                    Log.e(TAG, "Failed to delete file " + managedFile.getAccessibleFilePath() + " " + ret1.getErrorText());
                    // A wipe failure is returned although the record and encrypted file stay in
                    // place.
                    return new ResultAndInfo<ManagedFile>(ret1);
                }
            }
            // Called only on the success path, after any wipe of the original.
            managedFile.setOriginalRoot(null);
            if (handler != null) {
                message = message1 + "\n\n" + getResources().getString(R.string.alert_newManagedFile_ready);
                sendProgressMessage_Message(handler, message);
            }
            ret = new ResultAndInfo<ManagedFile>(managedFile);
        }
        return ret;
    }

    /**
     * Encrypt the original file and persist the encryption status etc. in the database.
     *
     * @param handler        used for progress messages back to UI
     * @param blockSize      selected blocksize for copy op.
     * @param message1       a basic part of the message for the progress dialog
     * @param managedFile    managedFile
     * @return the name of the encrypted file, if not ok with ErrorCode and Error text
     */
    public ResultAndInfo<String> encryptFile(Handler handler, int blockSize, String message1, ManagedFile managedFile) {
        ResultAndInfo<String> ret;
        // COMPUTE HASH OF ORIGINAL FILE
        String message;
        if (handler != null) {
            message = message1 + "\n\n" + getResources().getString(R.string.alert_newManagedFile_hash);
            sendProgressMessage_Message(handler, message);
        }
        // The hash of the plain file is taken before encryption; it is stored for later checks and
        // used by validation.
        byte[] hashOrigByteArray = FileIoHandling.computeHash(managedFile.getAccessibleFilePath());
        if (hashOrigByteArray == null) {
            ret = new ResultAndInfo<String>(-1, "Cannot compute hash for file!");
        } else {
            String hashOrig = Base64.encodeBase64String(hashOrigByteArray);

            if (handler != null) {
                message = message1 + "\n\n" + getResources().getString(R.string.alert_newManagedFile_encrypt);
                sendProgressMessage_Message(handler, message);
            }

            // Create encrypted thumbnail?
            Bitmap bitmap;
            // The bitmap is taken from the plain file now, because the original may be wiped after
            // encryption.
            if (useEncryptedThumbnails) {
                bitmap = managedFile.getFileInfo().getBitmapIfMediaFile(getApplicationContext());
            } else {
                bitmap = null;
            }

            // finally a encryption key to encrypt the file
            try {
                // The file key is created and stored before the encrypted file is written; a
                // failure returns -1 and writes nothing.
                db.createEncryptionKey(managedFile);
            } catch (Exception e) {
                Log.e(TAG, "Cannot create encryption key!", e);
                return new ResultAndInfo<String>(-1, "Cannot create encryption key: " + e.getMessage());
            }

            String targetFile = managedFile.getLinkFileName();
            // The fresh link path is the target; null means the record has no usable link name and
            // ends with -1.
            String targetPath = managedFile.getLinkFilePathFresh();
            if (targetPath == null) {
                Log.e(TAG, "TargetPath (linkName) is null");
                ret = new ResultAndInfo<String>(-1 , "TargetPath (linkName) is null");
            } else {
                // Encrypts the accessible plain file into the link path with the record's cipher
                // and key.
                ret = FileIoHandling.encryptTo(handler, blockSize, managedFile.getAccessibleFilePath(),
                        targetPath, managedFile.getCipherParam(), managedFile.getEncKey());

                if (ret.isOK()) {

                    // VALIDATION!
                    if (validateOnEncryption) {
                        // Validation decrypts the target and compares with the original hash; any
                        // failure returns before the record is marked encrypted, which makes
                        // newManagedFile roll back the row.
                        ret = FileIoHandling.validateEncryption(handler, blockSize, targetPath,
                                managedFile.getCipherParam(), managedFile.getEncKey(), hashOrig);
                        if (!ret.isOK()) {
                            // Code 22 is replaced by the localized validation text; other codes
                            // are returned as they are.
                            if (ret.getErrorCode() == 22) {
                                // User can delete the encrypted file!
                                ret = new ResultAndInfo<String>(-1,
                                        getResources().getString(R.string.encryption_validate_failed));
                            }
                            return ret;
                        }
                    }

                    // THUMBNAIL!
                    if (bitmap != null) {
                        // The thumbnail is written only after a successful (and, if enabled,
                        // validated) encryption.
                        createOneThumbFile(managedFile, ImageHelper.bitmapToByteArray(bitmap));
                    }

                    // CHANGE IN DATABASE TO ENCRYPTED
                    try {
                        // Current file attributes are taken and passed into the record with the
                        // hash before it is marked encrypted, so later change checks compare
                        // against this state.
                        managedFile.checkActualAttributes();
                        managedFile.passActualAttributes();
                        managedFile.setHashOrig(Base64.encodeBase64String(hashOrigByteArray));
                        db.setEncryptionDone(managedFile);
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot update database with encryption status!", e);
                        return new ResultAndInfo<String>(-1, "Cannot update database with encryption status!");
                    }
                    // BACKUP
                    if (backupKeys) {
                        // Backup writes the key file after the database holds the encryption
                        // state.
                        createOneKeyFile(managedFile);
                    }

                    // Success carries the link file name, not the full path.
                    ret = new ResultAndInfo(targetFile);
                }
            }
        }
        return ret;
    }

    public ResultAndInfo<String> decryptFile(Handler handler, int blockSize, ManagedFile managedFile) {

        // Decryption Key might be provided partially by the key file
        db.fetchManagedFileKeyData(managedFile, true);

        // The algorithm and key are checked first; a missing path is diagnosed by which part is
        // absent.
        ResultAndInfo<String> ret;
        if (managedFile.getEncAlg() == null) {
            ret = new ResultAndInfo(-1, "No encryption algorithm found in DB record.");
        } else if (managedFile.getEncKey() == null) {
            ret = new ResultAndInfo(-1, "No encryption key found in DB record.");
        } else {
            String linkFilePath = managedFile.getLinkFilePath();
            // A null link path is explained: no link name, an invalid decryption root, or
            // otherwise an invalid path.
            if (linkFilePath == null) {
                if (managedFile.getLinkName() == null) {
                    ret = new ResultAndInfo(-1, "File name of encrypted file (link name) is not set!");
                } else if (managedFile.getDecryptionRoot() == null) {
                    ret = new ResultAndInfo(-1, "Decryption root of the file ist not valid!");
                } else {
                    ret = new ResultAndInfo(-1, "Path of encrypted file not valid!");
                }
            } else {
                // Decrypts into the accessible plain path, passing the stored hash of the
                // original.
                ret = FileIoHandling.decryptTo(handler, blockSize, linkFilePath, null,
                        managedFile.getAccessibleFile().getAbsolutePath(),
                        managedFile.getCipherParam(), managedFile.getEncKey(), managedFile.getHashOrig());

                if (ret.isOK()) {
                    // On success the file joins the decrypted set, and media outside no-media
                    // folders are announced to the media system.
                    addUnencrypted(managedFile);
                    managedFile.finalizeDecryption();
                    // Inform the media system about the decrypted media file
                    if (managedFile.isMedia() && !managedFile.isInNoMediaDir()) {
                        // Lets media apps see the restored plain file.
                        ImageHelper.onMediaAdded(this, managedFile.getAccessibleFilePath());
                    }
                }
            }
        }
        return ret;
    }

    // -------------------------------------------------------------------------------------------
    // Read entries of SECRET table

    /**
     * @param selection     selection for the query, may be null
     * @param selectionArgs arguments of the selection, may be null
     * @return Cursor, null on database errors
     */
    public Cursor selectAllEntries(String selection, String[] selectionArgs) {
        // Uses the current sortOrder preference; any exception is reported and turned into null,
        // which readManagedFilesList treats as no rows.
        Cursor cursor;
        try {
            cursor = db.selectFiles(ManagedFile.PROJECTION_LIST, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            exceptionInLowerLevel("Database access to selectFiles secrets failed.", e);
            cursor = null;
        }
        return cursor;
    }

    // -------------------------------------------------------------------------------------------
    // Remove from encman management / de-crypt
    public ResultAndInfo<String> unManageFolder(ManagedFolder folder, boolean recursive, boolean withDelete) {
        // Recursive mode covers subfolders; otherwise only files directly in this folder.
        List<ManagedFile> files;
        if (recursive) {
            files = folder.getRecursiveFiles();
        } else {
            files = folder.getFilesOnly();
        }
        // Stops at the first failure; files already released stay released, and the rest stay
        // managed.
        for (ManagedFile f : files) {
            ResultAndInfo ret = unManage(f, withDelete);
            if (!ret.isOK()) {
                return ret;
            }
        }
        // Success carries the folder path.
        return new ResultAndInfo<String>(folder.getFilePath());
    }


    public ResultAndInfo<String> unManage(ManagedFile managedFile, boolean withDelete) {

        ResultAndInfo<String> ret;
        // Refetched so the checks below use the stored state.
        db.refetchManagedFile(managedFile);

        // Keeping the content: if no plain copy exists, the file is decrypted first. Deleting: an
        // existing plain copy is wiped. If the plain copy already exists when keeping, or is
        // absent when deleting, nothing is done at this step.
        if (!withDelete && !managedFile.decryptedFileExists()) {
            if (managedFile.encExists()) {
                int fileSize = (int) managedFile.getByteSize();
                int blockSize = FileIoHandling.getBlockSize(fileSize);
                ret = decryptFile(null, blockSize, managedFile);
                if (!ret.isOK()) {
                    return ret;
                }
            }
        } else if (withDelete && managedFile.decryptedFileExists()) {
            ret = deleteOrig(managedFile, false);
            if (!ret.isOK()) {
                return ret;
            }
        }

        // Encrypted file, key backup and thumbnail are deleted in that order; any failure returns
        // before the row is deleted, so the record stays.
        if (managedFile.encExists()) {
            String linkFilePath = managedFile.getLinkFilePath();
            int ret2 = FileIoHandling.delete(linkFilePath);
            if (ret2 != 0) {
                return new ResultAndInfo<String>(ret2, "Unable to delete encrypted file \"" + linkFilePath + "\"");
            }
        }
        if (managedFile.backupExists()) {
            String backupFilePath = managedFile.getKeyFilePath();
            int ret2 = FileIoHandling.delete(backupFilePath);
            if (ret2 != 0) {
                return new ResultAndInfo<String>(ret2, "Unable to delete backup file \"" + backupFilePath + "\"");
            }
        }
        if (managedFile.encryptedThumbnailFileExists()) {
            String thumbFilePath = managedFile.getThumbFilePath();
            int ret2 = FileIoHandling.delete(thumbFilePath);
            if (ret2 != 0) {
                return new ResultAndInfo<String>(ret2, "Unable to delete thumbnail file \"" + thumbFilePath + "\"");
            }
        }
        // The caches are updated only after the row is gone.
        boolean ok = db.deleteManagedFile(managedFile.get_Id());
        if (!ok) {
            return new ResultAndInfo<String>(-1, "Unable to delete database entry for un-managing!");
        }
        removeAlreadyManaged(managedFile.getFilePath());
        removeUnencrypted(managedFile);
        return new ResultAndInfo<String>(managedFile.getFilePath());
    }

    public void deleteFolderIfEmpty(FolderInfo folder) {
        // 27: the directory could not be deleted directly, so SAF is tried
        if (folder.hasNoFiles(true) && FileIoHandling.deleteFolder(folder.getFile()) == 27) {
            // Falls back to SAF with the folder name when the direct delete reports 27.
            ResultAndInfo<SafTask> result = SafTask.delete(this, folder.getFileName(), folder);
            if (!result.isOK()) {
                Log.w(TAG, "Failed to delte empty folder with SAF");
            }
        }
    }

    public ResultAndInfo<String> deleteOrig(ManagedFile managedFile, boolean deleteParentFolderIfEmpty) {
        // Ordinary deletes use the plain error text of the wipe code.
        return deleteOrig(managedFile, deleteParentFolderIfEmpty, false);
    }

    public ResultAndInfo<String> deleteOrig(ManagedFile managedFile, boolean deleteParentFolderIfEmpty, boolean deleteAfterInitialManage) {

        ResultAndInfo<String> ret;
        String path = managedFile.getAccessibleFilePath();
        // Wipes with the current DEFAULT_WIPE method before deleting.
        int ret2 = FileIoHandling.wipeAndDelete(path, EncMan.DEFAULT_WIPE);
        // The SAF fallback is tried only for code 27 on Lollipop or later; any other code is
        // final.
        if (ret2 == 27 && UiHelper.LOLLIPOP) {
            // Try SAF
            Log.i(TAG, "try deleting file with SAF");
            ret2 = SAFHelper.deleteFile(this, managedFile);
        }
        // On success the post-delete actions run, the parent folder may be removed if empty, and
        // the file leaves the decrypted set and the media store.
        if (ret2 == 0) {
            PostDeleteAction.runAll(managedFile.getAccessibleFile());
            if (deleteParentFolderIfEmpty) {
                FolderInfo folder = managedFile.getFileInfo().getParent(false);
                deleteFolderIfEmpty(folder);
            }
            removeUnencrypted(managedFile);
            ImageHelper.onMediaRemoved(this, managedFile);
            ret = new ResultAndInfo<String>(path);
        } else {
            // After initial management the error is -99 with a localized message naming the path;
            // otherwise the wipe code and its text are returned.
            if (deleteAfterInitialManage) {
                ret = new ResultAndInfo<String>(-99, getString(R.string.alert_newManagedFile_cannotDelete, path));
            } else {
                ret = new ResultAndInfo<String>(ret2, FileIoHandling.getErrorText(ret2));
            }
        }
        return ret;
    }

    /**
     * Removes the encrypted file from the file system, if it exists.
     *
     * @return the link file name, if ok
     */
    public ResultAndInfo<String> deleteEnc(ManagedFile managedFile) {

        // A missing encrypted file is not an error; the link name is returned either way.
        if (managedFile.encExists()) {
            String linkFilePath = managedFile.getLinkFilePath();
            int ret2 = FileIoHandling.delete(linkFilePath);
            if (ret2 != 0) {
                return new ResultAndInfo<String>(ret2, "Cannot delete encrypted file : " + FileIoHandling.getErrorText(ret2));
            }
        }
        return new ResultAndInfo(managedFile.getLinkFileName());
    }

    /**
     * Re-encrypt all changed decrypted files and delete all decrypted files.
     */
    public ResultAndInfo<String> secureAll(Handler handler, int blockSize, String message1) {
        HashSet<ManagedFile> unencryptedFiles = getUnencryptedFiles();
        ResultAndInfo<String> result;
        // Nothing decrypted gives an OK result with the text "Empty".
        if (unencryptedFiles.size() == 0) {
            result = new ResultAndInfo<String>("Empty");
        } else {
            StringBuilder errorText = new StringBuilder();
            int errors = 0;
            // Iterates over a copy because deleteOrig removes entries from the live set, which
            // would otherwise break the iteration.
            HashSet<ManagedFile> copiedList = new HashSet<ManagedFile>(unencryptedFiles.size());
            copiedList.addAll(unencryptedFiles);
            for (ManagedFile f : copiedList) {

                // Only changed files are re-encrypted; unchanged ones still have a current
                // encrypted copy and are just wiped.
                if (!f.isActualUnchanged()) {
                    result = encryptFile(handler, blockSize, message1, f);
                    if (!result.isOK()) {
                        if (errors > 0) {
                            errorText.append("\r\n");
                        }
                        errorText.append(result.getErrorTextForUser(getResources()));
                        errors++;
                        // A failed re-encryption keeps the plain file, so no changes are lost, and
                        // the loop moves on.
                        continue;
                    }
                }

                if (handler != null) {
                    String message = message1 + "\n\n" + getResources().getString(R.string.alert_newManagedFile_wipe);
                    sendProgressMessage_Message(handler, message);
                }
                // Parent folders are removed when empty only if the delete-empty-folders
                // preference is set.
                result = deleteOrig(f, deleteEmptyFoldersOnEncryption);
                if (!result.isOK()) {
                    if (errors > 0) {
                        errorText.append("\r\n");
                    }
                    errorText.append(result.getErrorTextForUser(getResources()));
                    errors++;
                }
            }
            // One error returns its text; more return a count prefix, e.g. "2 Errors : " followed
            // by both texts.
            if (errors > 0) {
                if (errors == 1) {
                    result = new ResultAndInfo<String>(-1, errorText.toString());
                } else {
                    result = new ResultAndInfo<String>(-1, errors + " Errors : \r\n" + errorText.toString());
                }
            } else {
                result = new ResultAndInfo("OK");
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------------------------
    // Re-encrypt ALL

    /**
     * Re-encrypt data with new mater key.
     * This functions reads the encrypted keys of all files from the database, decrypts them
     * and re-encrypts these plain keys with the new master key into the database.
     *
     * @param newMasterKeyChars new master key as a CharSequence
     * @return int for the number of re-encrypted files. -1 in case of an error
     */
    public int reEncryptAll(CharSequence newMasterKeyChars) {

        // A hashing failure returns -1 before anything is read.
        SecretKey newMasterKey;
        try {
            newMasterKey = new SecretKey(newMasterKeyChars);
        } catch (Exception e) {
            ErrorHandler.handleLowLevelError(this, "reEncryptAll: master key hashing failed", e);
            return -1;
        }
        int ret = 0;
        // Sized from the in-memory list as a hint; the rows come from the database query below.
        ArrayList<ReEncryptData> workingList = new ArrayList<ReEncryptData>(managedFileOnlyList.size());

        // GET ALL ENCRYPTION KEYS
        Cursor c = db.selectFiles(ManagedFile.PROJECTION_KEY, null, null, "encryptionRoot ASC, filePath ASC");
        try {
            while (c.moveToNext()) {
                // Column positions follow PROJECTION_KEY; the blob at index 6 is the old encrypted
                // key.
                ReEncryptData rd = new ReEncryptData(c.getString(2), c.getString(3), c.getString(1),
                        c.getLong(0), c.getString(5), c.getBlob(6));
                workingList.add(rd);
            }
        } finally {
            c.close();
        }

        // DECRYPT ALL ENCRYPTION KEYS
        ret = workingList.size();
        // All keys are decrypted first; one failure stops with -1 before anything is written.
        for (int i = 0; i < workingList.size(); i++) {
            ReEncryptData rd = workingList.get(i);
            try {
                // Decryption uses the current PersistenceProvider.MODE, so keys stored in an older
                // scheme are still read.
                rd.plainKey = CryptoProvider.decryptFileKey(rd.oldEncryptionAlg, rd.oldEncryptedKey, rd.id, PersistenceProvider.MODE);
                // The encrypted form is dropped once the plain key is held.
                rd.oldEncryptedKey = null; // don't waste memory
            } catch (Exception e) {
                ErrorHandler.handleLowLevelError(this, "reEncryptAll: decrypt of item " + i + " of " + ret + " failed!", e);
                ret = -1;
                break;
            }
        }
        if (ret >= 0) {
            // RE-ENCRYPT ALL FILE KEYS
            String[] cr = CryptoUtil.createChallenge(newMasterKey.getHashedKeyForChallenge());
            // All keys are encrypted under the new master key in memory; the database is still
            // untouched at this point.
            for (int i = 0; i < workingList.size(); i++) {
                ReEncryptData rd = workingList.get(i);
                try {
                    // Plain keys are cleared after re-encryption to limit how long they stay in
                    // memory.
                    rd.newEncryptedKey = CryptoProvider.encryptFileKey(rd.plainKey, newMasterKey, rd.id);
                    rd.plainKey = null; // don't waste memory
                } catch (Exception e) {
                    ErrorHandler.handleLowLevelError(this, "reEncryptAll: re-encrypt of item " + i + " of " + ret + " failed!", e);
                    ret = -1;
                    break;
                }
            }
            // PERSIST ALL ENCRYPTION KEYS IN DATABASE
            if (ret >= 0) {
                try {
                    // New keys and the new challenge are written in one updateAll call; a failure
                    // leaves ret at -1.
                    db.updateAll(workingList, cr);
                } catch (Exception e) {
                    ErrorHandler.handleLowLevelError(this, "reEncryptAll: failed on database transaction!", e);
                    ret = -1;
                }
            }
            if (ret >= 0) {
                // FINALLY, AFTER EVERYTHING WAS Ok, store final new master key
                try {
                    // The new key is set only after the database holds data encrypted with it; a
                    // failure here is reported, but ret keeps the count.
                    CryptoProvider.setMasterKey(newMasterKey, false);
                } catch (Exception e) {
                    ErrorHandler.handleLowLevelError(this, "reEncryptAll: final storage of master key failed!", e);
                }
                // Key files embed data protected by the master key, so they are rewritten from a
                // fresh list.
                if (backupKeys) {
                    readManagedFilesList(false);
                    createKeyFiles(false);
                }
            }
        }

        return ret;
    }

    // -------------------------------------------------------------------------------------------
    // CREATE BACKUP KEY FILES
    public boolean checkIfKeyFilesNeedUpdate() {
        // True as soon as one managed file needs a new key file.
        for (ManagedFile managedFile : managedFileOnlyList) {
            if (managedFile.keyFileNeedsUpdate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts key files written successfully; the result text is that count, e.g. "3".
     */
    public ResultAndInfo<String> createKeyFiles(boolean changedOnly) {
        int ret = 0;
        for (ManagedFile managedFile : managedFileOnlyList) {
            if (!changedOnly || managedFile.keyFileNeedsUpdate()) {
                if (createOneKeyFile(managedFile)) {
                    ret++;
                }
            }
        }
        return new ResultAndInfo<String>(Integer.toString(ret));
    }

    public boolean createOneKeyFile(ManagedFile managedFile) {

        // The plain file key is fetched first, so the backup string includes it; the string is
        // then encrypted with Twofish under the backup hash of the master key.
        boolean ret = false;
        db.fetchManagedFileKeyData(managedFile, true); // get plain file encryption key
        String backupString = managedFile.toBackupString();
        String backupFilePath = managedFile.getKeyFilePath();
        // A record without a key file path yields false and writes nothing.
        if (backupFilePath != null) {
            ResultAndInfo<String> result = FileIoHandling.backupTo(backupString, backupFilePath,
                    CryptoUtil.CIPHER_ALGORITHM_TWOFISH_CBC_128, CryptoProvider.getHashedKeyForBackup(false));
            ret = result.isOK();
        }
        return ret;
    }

    // -------------------------------------------------------------------------------------------
    // RESTORE FROM BACKUP KEYFILES
    public void getRestoreList(List<KeyFile> keyFiles, List<KeyFile> newContentList, List<KeyFile> updateMetaDataList) {
        // Sorts key files into new content (no managed record with that key file name) and
        // metadata updates (matched, encrypted file present, record unchanged, and file newer than
        // the record's encryption date).
        if (managedFileOnlyList != null) {
            for (KeyFile keyFile : keyFiles) {
                String backupFilePath = keyFile.getAbsolutePath();
                boolean found = false;
                for (ManagedFile m : managedFileOnlyList) {
                    if (m.getKeyFileName().equals(keyFile.getName())) {
                        // Derives the encrypted file path by swapping the last six characters for
                        // ".ecmfl", the same rule as getEncFileByKeyFile.
                        File encFile = new File(backupFilePath.substring(0, backupFilePath.length() - 6) + ".ecmfl");
                        // A matched key file that fails any of the three tests is dropped from
                        // both lists.
                        if (encFile.exists() && m.isActualUnchanged() && encFile.lastModified() > m.getEncryptionDate()) {
                            updateMetaDataList.add(keyFile);
                        }
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    newContentList.add(keyFile);
                }
            }

        }
    }

    public ResultAndInfo<String> restoreContent(Handler handler, List<KeyFile> keyFiles) {

        // The count is taken once; each restore raises it through done, so the limit check covers
        // items added in this loop.
        int currentNumberOfEntries = getManagedFileOnlyList().size();
        int done = 0;
        boolean limitReached = false;
        StringBuilder errorText = new StringBuilder();
        for (KeyFile keyFile : keyFiles) {
            // With 3 managed and 5 key files, two are restored, then the loop stops and the limit
            // message is returned.
            if (currentNumberOfEntries + done >= EncMan.MAX_ITEMS) {
                limitReached = true;
                break;
            }
            ResultAndInfo<String> ret = restoreOneContent(keyFile);
            if (handler != null) {
                // Progress advances by one per key file attempted, whether it succeeded or not.
                EncMan.sendProgressMessage_Increase(handler, 1);
            }
            if (ret.isOK()) {
                done++;
            } else {
                // 21: invalid cipher specification in the key file
                if (ret.getErrorCode() == 21) {
                    errorText.append(keyFile.getAbsolutePath());
                    errorText.append(":\n");
                    errorText.append(getResources().getString(R.string.alert_finish_restore_invalid_cipher));
                    errorText.append("\n\n");
                } else {
                    errorText.append(keyFile.getAbsolutePath());
                    errorText.append(":\n");
                    errorText.append(ret.getErrorText());
                    errorText.append("\n\n");
                }
            }
        }
        // Rebuilds the list and caches so restored files appear.
        readManagedFilesList(true); // Re-Create list
        ResultAndInfo<String> result;
        // Limit reached gives -1; all restored gives OK with the count; partial success gives -2,
        // e.g. 2 of 3; none restored gives -1 with the error texts.
        if (limitReached) {
            errorText.insert(0, "\n\n");
            errorText.insert(0, String.format(getResources().getString(R.string.alert_finish_restore_some_n_limit),
                    done, keyFiles.size(), EncMan.MAX_ITEMS));
            result = new ResultAndInfo<String>(-1, errorText.toString());
        } else {
            if (done == keyFiles.size()) {
                result = new ResultAndInfo<String>(Integer.toString(done));
            } else if (done > 0) {
                errorText.insert(0,"\n\n");
                errorText.insert(0, String.format(getResources().getString(R.string.alert_finish_restore_some_n), done, keyFiles.size()));
                result = new ResultAndInfo<String>(-2, errorText.toString());
            } else {
                result = new ResultAndInfo<String>(-1, errorText.toString());
            }
        }
        return result;
    }

    public ResultAndInfo<String> restoreOneContent(KeyFile keyFile) {

        // Decrypting the key file loads the source record; a failure is returned as it is.
        ResultAndInfo<String> ret = keyFile.decrypt();
        if (ret.isOK()) {
            try {
                ManagedFile newManagedFile = keyFile.getManagedFileSource();
                // The encrypted file is expected next to the key file; it is copied only when the
                // record's link path differs.
                File source = new File(getEncFileByKeyFile(keyFile.getAbsolutePath()));
                File target = new File(newManagedFile.getLinkFilePath());
                if (!source.equals(target)) {
                    ret = FileIoHandling.copy(source.getAbsolutePath(), target.getAbsolutePath());
                    if (!ret.isOK()) {
                        return ret; // JUMP OUT
                    }
                }
                // Now, insert database
                ManagedFile clone1 = new ManagedFile(newManagedFile);
                // The encryption date is set to now before the insert, replacing the one from the
                // backup.
                clone1.setEncryptionDate(System.currentTimeMillis()); // redo, might be different in the backup info!
                db.insertManagedFile(clone1);
                // The key is copied onto the inserted clone and stored with createEncryptionKey.
                clone1.setEncKey(newManagedFile.getEncKey());
                db.createEncryptionKey(clone1);

                // A new key file is written for the inserted record, and the record is handed back
                // on the key file.
                createOneKeyFile(clone1);
                keyFile.setManagedFileResult(clone1);
            } catch (Exception e) {
                Log.e(TAG, "EncMan.restoreOneContent " + keyFile.getAbsolutePath() + " : " + e.getMessage(), e);
                return new ResultAndInfo<String>(-1, "Restoring file " + keyFile.getAbsolutePath()
                        + " failed after key file was read. Error: " + e.getMessage());
            }
        }
        return ret;
    }

    // ------------------------------------------------------------------

    public ResultAndInfo<String> restoreAllMetaData(Handler handler, List<KeyFile> keyFiles) {
        // Unlike restoreContent there is no item limit, and partial success returns -1 rather than
        // -2.
        int done = 0;
        StringBuilder errorText = new StringBuilder();
        for (KeyFile keyFile : keyFiles) {
            ResultAndInfo<String> ret = restoreOneMetaData(keyFile);
            if (handler != null) {
                EncMan.sendProgressMessage_Increase(handler, 1);
            }
            if (ret.isOK()) {
                done++;
            } else {
                // 21: invalid cipher specification in the key file
                if (ret.getErrorCode() == 21) {
                    errorText.append(keyFile.getAbsolutePath());
                    errorText.append(":\n");
                    errorText.append(getResources().getString(R.string.alert_finish_restore_invalid_cipher));
                    errorText.append("\n\n");
                } else {
                    errorText.append(keyFile.getAbsolutePath());
                    errorText.append(":\n");
                    errorText.append(ret.getErrorText());
                    errorText.append("\n\n");
                }
            }
        }
        readManagedFilesList(true); // Re-Create list
        ResultAndInfo<String> result;
        if (done == keyFiles.size()) {
            result = new ResultAndInfo<String>(Integer.toString(done));
        } else if (done > 0) {
            errorText.insert(0, "\n\n");
            errorText.insert(0, String.format(getResources().getString(R.string.alert_finish_restore_some_n), done, keyFiles.size()));
            result = new ResultAndInfo<String>(-1, errorText.toString());
        } else {
            result = new ResultAndInfo<String>(-1, errorText.toString());
        }
        return result;
    }

    public ResultAndInfo<String> restoreOneMetaData(KeyFile keyFile) {
        ResultAndInfo<String> ret;
        // Needs the record stored on the key file earlier; without it the restore fails with -1.
        ManagedFile existingManagedFile = keyFile.getManagedFileResult();
        if (existingManagedFile == null) {
            ret = new ResultAndInfo<String>(-1, "Database check failed for " + keyFile.getAbsolutePath());
        } else {
            // Decryption Key might be provided partially by the key file
            // Call decrypt() - if decryption fails, then the key file is not from here - so nothing got written to db!
            ret = keyFile.decrypt();
            // Decryption is done before any write, so a key file that fails to decrypt changes
            // nothing.
            if (ret.isOK()) {
                try {
                    ManagedFile newManagedFile = keyFile.getManagedFileSource();
                    File source = new File(getEncFileByKeyFile(keyFile.getAbsolutePath()));
                    File target = new File(existingManagedFile.getLinkFilePath());
                    if (!source.equals(target)) {
                        ret = FileIoHandling.copy(source.getAbsolutePath(), target.getAbsolutePath());
                        if (!ret.isOK()) {
                            return ret; // JUMP OUT
                        }
                    }
                    // Now, update database
                    db.updateManagedFile(existingManagedFile, newManagedFile);
                    newManagedFile = existingManagedFile;
                    createOneKeyFile(newManagedFile);
                    keyFile.setManagedFileResult(newManagedFile);
                } catch (Exception e) {
                    Log.e(TAG, "EncMan.restoreOneMetaData " + keyFile.getAbsolutePath() + " : " + e.getMessage(), e);
                    return new ResultAndInfo<String>(-1, "Restoring file " + keyFile.getAbsolutePath()
                            + " failed after key file was read. Error: " + e.getMessage());
                }
            }
        }
        return ret;
    }

    public boolean createOneThumbFile(ManagedFile managedFile, byte[] byteArrayOfBitmap) {
        boolean ret = false;
        // No bitmap bytes returns false without touching the database.
        if (byteArrayOfBitmap != null) {
            db.fetchManagedFileKeyData(managedFile, true); // get plain file encryption key
            String thumbFilePath = managedFile.getThumbFilePath();
            if (thumbFilePath != null) {
                // Stored with the file's own cipher and key, so the thumbnail needs the file key
                // to read it.
                ResultAndInfo<String> result = FileIoHandling.storeEncrypted(byteArrayOfBitmap, thumbFilePath, managedFile.getCipherParam(), managedFile.getEncKey());
                ret = result.isOK();
            }
        }
        return ret;
    }

    // ---------------------

    public boolean checkFixPaths() {
        // True when an encrypted record has no resolvable link file path.
        for (ManagedFile managedFile : managedFileOnlyList) {
            if (managedFile.isEncrypted() && managedFile.getLinkFilePath() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites stored paths of encrypted files onto the lookup root. "/a/b/c/d.txt" drops "/a/b"
     * and becomes root + "/c/d.txt". With one inner separator, such as "/a/x", the second search
     * gives -1 and the whole old path is appended. The list is rebuilt and the count of updated
     * rows returned.
     */
    public int fixPaths() {
        int ret = 0;
        for (ManagedFile managedFile : managedFileOnlyList) {
            String oldPath = managedFile.getFilePath();
            String newRoot = managedFile.getLinkFilePathLookupRoot();
            if (newRoot != null && managedFile.isEncrypted()) {
                int sep = oldPath.indexOf(File.separatorChar, 1);
                if (sep != -1 && oldPath.length() >= sep + 1) {
                    sep = oldPath.indexOf(File.separatorChar, sep + 1);
                    String newPath = newRoot + File.separator + oldPath.substring(sep + 1);
                    if (!oldPath.equals(newPath)) {
                        // Fix path in db
                        db.updatePath(managedFile.get_Id(), newPath);
                        ret++;
                    }
                }
            }
        }
        readManagedFilesList(true); // Re-Create list
        return ret;
    }

    // -------------------------------------------------------------------------------------------
    // Other helper

    public boolean insertAllowed() {
        // False once the lite limit is reached: 5 managed items refuse a new one.
        return getManagedFileOnlyList().size() < MAX_ITEMS;
    }

    public boolean insertAllowed(int newNumber) {
        // Counts the planned additions: 3 managed plus 2 new equals the limit and is allowed, 3
        // more is not.
        return (getManagedFileOnlyList().size() + newNumber) <= MAX_ITEMS;
    }

    public void setInitMode(boolean initMode) {
        this.initMode = initMode;
    }

    public int getMaxFailures() {
        return maxFailures;
    }

    /**
     * Registers an activity so exit can finish it; the class is the key.
     */
    public void putOnStack(Activity activity) {
        activityStack.put(activity.getClass(), activity);
    }

    public void exit(Activity from) {
        // GET BACK TO HOME
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // From an application context the launch needs FLAG_ACTIVITY_NEW_TASK; the home screen
        // comes first so the finishing activities are not shown.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // NOW - EXIT APPLICATION!
        from.finish();
        // Activities already finishing are skipped, then the map is cleared so none are kept.
        for (Class aClass : activityStack.keySet()) {
            Activity activity = activityStack.get(aClass);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
        // The next usage check asks for the master key again.
        UsageChecker.forceInitOnNextCall();

        // The process ends when forceExit is set, or always when leaving from the master key
        // input.
        if (forceExit || from instanceof MasterKeyInput) {
            System.exit(0);
        }
    }

    /**
     * Hands low-level errors to the shared handler with this context.
     */
    public void exceptionInLowerLevel(String msg, Throwable t) {
        ErrorHandler.handleLowLevelError(this, msg, t);
    }

    // -------------------------------------------------------------------------------------------
    // Progress indication

    public static Handler getDefaultHandler(final ProgressDialog progressDialog) {
        // The no-argument Handler binds to the Looper of the creating thread, so it must be built
        // on the UI thread for the dialog updates.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    // Reset: new text, progress back to zero, maximum from arg1.
                    case MSGX_NEW_MSG_PROGRESS_RESET: {
                        progressDialog.setMessage((String) msg.obj);
                        progressDialog.setProgress(0);
                        progressDialog.setMax(msg.arg1);
                        break;
                    }
                    case MSGX_NEW_MSG: {
                        progressDialog.setMessage((String) msg.obj);
                        // A zero arg1 keeps the current progress, so the two-argument message
                        // helper changes only the text.
                        if (msg.arg1 > 0) {
                            progressDialog.setProgress(msg.arg1);
                        }
                        break;
                    }
                    case MSGX_PROGRESS_INCREASE: {
                        // Increases by arg1 units; zero or negative values are ignored.
                        if (msg.arg1 > 0) {
                            progressDialog.incrementProgressBy(msg.arg1);
                        }
                        break;
                    }
                    case MSGX_PROGRESS_ABSOLUTE: {
                        // Sets progress directly, even to zero.
                        progressDialog.setProgress(msg.arg1);
                        break;
                    }
                }
            }
        };
        return handler;
    }


    public static WakeLockProgressDialog showDefaultProgressDialog(Context context, int maxX, String title, String message) {
        // Convenience form without a wake lock.
        return showDefaultProgressDialog(context, maxX, title, message, false);
    }

    public static WakeLockProgressDialog showDefaultProgressDialog(Context context, int maxX, String title, String message, boolean withWakeLock) {
        // Builds a cancelable horizontal bar with zero progress and the given maximum and shows it
        // at once.
        WakeLockProgressDialog ret = new WakeLockProgressDialog(context, withWakeLock);
        ret.setTitle(title);
        ret.setCancelable(true);
        ret.setMessage(message);
        ret.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        ret.setProgress(0);
        ret.setSecondaryProgress(0);
        ret.setMax(maxX);
        ret.show();
        return ret;
    }

    public static void sendProgressMessage_Reset(Handler handler, int maxX, String message) {
        // arg1 carries the new maximum and obj the text.
        handler.sendMessage(Message.obtain(handler, MSGX_NEW_MSG_PROGRESS_RESET, maxX, 0, message));
    }

    public static void sendProgressMessage_Increase(Handler handler, int strokeSizeInKb) {
        // arg1 carries the increment in progress units.
        handler.sendMessage(Message.obtain(handler, MSGX_PROGRESS_INCREASE, strokeSizeInKb, 0, null));
    }

    public static void sendProgressMessage_Absolute(Handler handler, int absolute) {
        handler.sendMessage(Message.obtain(handler, MSGX_PROGRESS_ABSOLUTE, absolute, 0, null));
    }

    public static void sendProgressMessage_Message(Handler handler, String message, int absolute) {
        handler.sendMessage(Message.obtain(handler, MSGX_NEW_MSG, absolute, 0, message));
    }

    public static void sendProgressMessage_Message(Handler handler, String message) {
        // Sends arg1 0, which the handler reads as "keep progress".
        handler.sendMessage(Message.obtain(handler, MSGX_NEW_MSG, 0, 0, message));
    }

    // ----------------------

    public static String getEncFileByKeyFile(String fileName) {
        // Replaces the last six characters with ".ecmfl": "/d/name.abcde" becomes "/d/name.ecmfl";
        // a name shorter than six characters makes substring throw
        // StringIndexOutOfBoundsException.
        return fileName.substring(0, fileName.length() - 6) + ".ecmfl";
    }

}
