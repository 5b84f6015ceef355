package com.dalletra.encmanlite.persistence.saf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.FilePathObject;
import com.dalletra.encmanlite.common.FolderInfo;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.persistence.DiskScanner;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.FileSystemInfo;
import com.dalletra.encmanlite.ui.UiHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Abstraction for doing tasks for the LollipopExtSdCard accesses based on the
 * Android Storage Access Framework (SAF).
 * With the SAF no direct access to the file system on the LollipopExtSdCard is allowed.
 * Instances of this class implement one or more steps to access and modify the file
 * system on a LollipopExtSdCard.
 * <p>
 * This arrangement of classes have the following characteristics:
 * - Each task works on a path to a file, which is mapped to a document URI below the SAF root URI.
 * - Tasks can be chained to another tasks, that are executed in one call as long as each
 * task succeeds.
 * - If the SAF root permission is not yet available, the factory methods return the task
 * without executing it. After the user dialog, {@link #onPickerResult(Context, int, Intent)}
 * executes the task.
 */
public abstract class SafTask {

    private SafTask nextTask = null;
    private String description = null;

    /**
     * This method maps a file path to an URI in the hierarchy of the given base document URI.
     * The part of the file path that is the base of the storage is dropped and the
     * remaining part is appended to the base document URI.
     */
    /*default*/ Uri getUriForFile(final Uri baseDocumentUri, final String filePath) {
        // If stripBase leaves the path unchanged, no storage prefix was found and the base
        // document URI itself is returned.
        final String filePathNew = FileIoHandling.stripBase(filePath, false);
        if (!filePathNew.equals(filePath)) {
            // filePath has a prefix, that is looked up
            String filePathFiltered = filePathNew.startsWith("/") ? filePathNew.substring(1) : filePathNew;
            // The path below the base is one document id, so it is percent-encoded as a whole,
            // inner slashes and characters such as '#', '?' and '%' alike.
            // For example, "DCIM/x#1.jpg" becomes "DCIM%2Fx%231.jpg".
            filePathFiltered = Uri.encode(filePathFiltered);
            // The relative part is appended directly with no separator added, so baseDocumentUri
            // must end exactly where the relative part begins.
            final String uriString = baseDocumentUri.toString() + filePathFiltered;
            return Uri.parse(uriString);
        } else {
            return baseDocumentUri;
        }
    }

    abstract ResultAndInfo doWork(ContentResolver contentResolver, final Uri rootUri);

    abstract FileSystemInfo getFileSystemInfo();

    /**
     * Return the (optional) description provided when building the tasks for delete, copy, move.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Callback method for onActivityResult of the activity or fragment executing the SAF user dialog.
     */
    public void onPickerResult(Context context, int resultCode, Intent data) {

        // The task runs only if the picker result granted the root; otherwise nothing happens.
        if (SAFHelper.onSAFPickerResult(context, resultCode, data)) {
            execute(context.getContentResolver(), SAFHelper.getRootDocumentUri());
        }
    }

    /**
     * Run the task locally, execute the next task if successful and return this result.
     * This method wraps doWork().
     */
    private ResultAndInfo execute(ContentResolver contentResolver, final Uri rootDocumentUri) {

        // This is recursive along the chain. It stops at the first task whose result is not OK,
        // and the caller gets the result of the last task that ran.
        ResultAndInfo result = doWork(contentResolver, rootDocumentUri);
        if (result.isOK() && nextTask != null) {
            result = nextTask.execute(contentResolver, rootDocumentUri);
        }
        return result;
    }

    /**
     * Factory method for a SAF based delete of files or folders.
     * If the task can be executed immediately, the execute method is done and its result is returned
     * else the task object is returned; in this case the permission has to be requested by the user.
     *
     * @param context the application context
     * @param desc    a description of the file or files to be deleted
     * @param files   the file paths to delete
     * @return null, if SAF is not used or no files are given, else the result or the pending task
     */
    public static ResultAndInfo<SafTask> delete(Context context, String desc, FilePathObject... files) {
        return delete(context, desc, Arrays.asList(files));
    }

    /**
     * Factory method for a SAF based delete of up to n files or folders.
     * If the task can be executed immediately, the execute method is done and its result is returned
     * else the task object is returned; in this case the permission has to be requested by the user.
     *
     * @param context the application context
     * @param desc    a description of the file or files to be deleted
     * @param files   list of paths to delete
     * @return null, if SAF is not used or no files are given, else the result or the pending task
     */
    public static ResultAndInfo<SafTask> delete(Context context, String desc, Collection<? extends FilePathObject> files) {

        // Returns null both before Lollipop and for an empty list, so no task object exists in
        // those cases.
        if (!UiHelper.LOLLIPOP || files.size() == 0)
            return null;

        SafTask delete = new SafDelete(files);
        delete.description = desc;
        return immediateExecutionCheck(delete, context);
    }

    /**
     * Factory method for a SAF based rename of a file or folder.
     * If the task can be executed immediately, the execute method is done and its result is returned
     * else the task object is returned; in this case the permission has to be requested by the user.
     *
     * @param context  the application context
     * @param baseFile a path to rename
     * @param newName  a new name for this path to change to
     * @return null, if SAF is not used, else the result or the pending task
     */
    public static ResultAndInfo<SafTask> rename(Context context, FilePathObject baseFile, String newName) {

        if (!UiHelper.LOLLIPOP)
            return null;

        SafTask rename = new SafRename(baseFile, newName);
        return immediateExecutionCheck(rename, context);
    }

    /**
     * Factory method for a SAF based creation of a new file below a base folder.
     * If the task can be executed immediately, the execute method is done and its result is returned
     * else the task object is returned; in this case the permission has to be requested by the user.
     *
     * @param context the application context
     * @param baseDir an existing folder in which to create the file
     * @param newName a name for the new file
     * @return null, if SAF is not used, else the result or the pending task
     */
    public static ResultAndInfo<SafTask> createFile(Context context, FilePathObject baseDir, String newName) {

        if (!UiHelper.LOLLIPOP)
            return null;

        SafTask create = new SafCreate(baseDir, null, newName);
        return immediateExecutionCheck(create, context);
    }

    /**
     * Factory method for a SAF based creation of a new folder below a base folder.
     * If the task can be executed immediately, the execute method is done and its result is returned
     * else the task object is returned; in this case the permission has to be requested by the user.
     *
     * @param context the application context
     * @param baseDir an existing folder in which to create the folder
     * @param newName a name for the new folder
     * @return null, if SAF is not used, else the result or the pending task
     */
    public static ResultAndInfo<SafTask> createFolder(Context context, FilePathObject baseDir, String newName) {

        if (!UiHelper.LOLLIPOP)
            return null;

        SafTask create = new SafCreate(baseDir, DocumentsContract.Document.MIME_TYPE_DIR, newName);
        return immediateExecutionCheck(create, context);
    }

    /*
     * Factory method for a SAF based copy of a file to a file.
     * If the task can be executed immediately, the execute method is done and its result is returned
     * else the task object is returned; in this case the permission has to be requested by the user.
     * Description may be null.
     */
    public static ResultAndInfo<SafTask> copyFile(Context context, String desc, FilePathObject sourceFilePath, FilePathObject targetFilePath) {
        // Paths ending in '/' are rejected here because SafMoveFile and SafCopyFile would
        // otherwise take the last segment as an empty file name.
        if (!UiHelper.LOLLIPOP || sourceFilePath.getFilePath().endsWith("/") || targetFilePath.getFilePath().endsWith("/"))
            return null;

        final SafTask copyTaskAsAFile = new SafCopyFile(sourceFilePath.getFilePath(), targetFilePath.getFilePath());
        copyTaskAsAFile.description = desc;
        return immediateExecutionCheck(copyTaskAsAFile, context);
    }

    /**
     * Factory method for a SAF based copy of a folder into a target folder.
     * If the task can be executed immediately, the execute method is done and its result is returned
     * else the task object is returned; in this case the permission has to be requested by the user.
     *
     * @param desc an optional description for the copy task
     */
    public static ResultAndInfo<SafTask> copyFolder(Context context, String desc, FolderInfo sourceFolder, FileInfo destFolder) {

        if (!UiHelper.LOLLIPOP)
            return null;

        // First produce a root task from an inner class
        SafTask rootTask = new SafTask() {

            @Override
            ResultAndInfo doWork(ContentResolver contentResolver, final Uri rootDocumentUri) {
                // nothing to do
                return null;
            }

            @Override
            FileSystemInfo getFileSystemInfo() {
                return null;
            }
        };
        addCopyFolder(sourceFolder, destFolder, rootTask);
        // The first chained task is always the SafCreate for the new top folder, so this is never
        // null.
        SafTask rootTaskNext = rootTask.nextTask;
        rootTaskNext.description = desc;
        return immediateExecutionCheck(rootTaskNext, context);
    }

    /**
     * Sub method of copyFolder that generates the tasks from a source folder to this target folder and
     * adds the newly created tasks to 'lastTask'. It handles sub folders by recursively getting back to
     * itself and chaining the returned folder task.
     *
     * @param srcFolderInfo the source folder to be copied
     * @param targetFolder  a target folder above the newly created folder
     * @param lastTask      a previous task that will be a predecessor of the newly created tasks
     * @return the final task of a chain of tasks to generate the folder and contents
     */
    private static SafTask addCopyFolder(FolderInfo srcFolderInfo, FileInfo targetFolder, SafTask lastTask) {

        // The target folder is checked while the chain is built, not when it runs. If the name
        // exists now, a copy path from buildCopyPath is used instead.
        FileInfo newFolder = new FileInfo(new File(targetFolder.getFile(), srcFolderInfo.getFileName()));
        if (newFolder.exists()) {
            newFolder = new FileInfo(FileIoHandling.buildCopyPath(newFolder.getFile()));
        }

        // The folder's create task is chained before its contents so that the folder exists when
        // its files and subfolders are written.
        SafTask task = chain(lastTask,
                new SafCreate(targetFolder, DocumentsContract.Document.MIME_TYPE_DIR, newFolder.getFileName()));
        // The source folder is scanned first so that getFilesAndFolders lists its current
        // children.
        DiskScanner.scanFolder(srcFolderInfo);
        for (FileInfo srcSubFile : srcFolderInfo.getFilesAndFolders()) {
            if (srcSubFile.isFolder()) {
                // The recursion returns the last task of the subfolder's chain, so later siblings
                // are chained after the whole subtree, depth first.
                task = addCopyFolder((FolderInfo) srcSubFile, newFolder, task);
            } else {
                FileInfo newFile = new FileInfo(new File(newFolder.getFile(), srcSubFile.getFileName()));
                if (newFile.exists()) {
                    newFile = new FileInfo(FileIoHandling.buildCopyPath(newFile.getFile()));
                }
                task = chain(task, new SafCopyFile(srcSubFile.getFilePath(), newFile.getFilePath()));
            }
        }
        return task;
    }

    /**
     * Factory method for a SAF based move of a file.
     * The implementation is based on a copy from source to target and delete of the source file, if
     * no error returned on the way.
     * If the task can be executed immediately, the execute method is done and its result is returned
     * else the task object is returned; in this case the permission has to be requested by the user.
     * Description may be null.
     */
    public static ResultAndInfo<SafTask> moveFile(Context context, String desc, FilePathObject sourceFilePath, FilePathObject targetFilePath) {

        if (!UiHelper.LOLLIPOP || sourceFilePath.getFilePath().endsWith("/") || targetFilePath.getFilePath().endsWith("/"))
            return null;

        final SafTask moveTaskAsAFile = new SafMoveFile(sourceFilePath.getFilePath(), targetFilePath.getFilePath());
        moveTaskAsAFile.description = desc;
        return immediateExecutionCheck(moveTaskAsAFile, context);
    }


    /**
     * Factory method for a SAF based move of a folder into a target folder.
     * The implementation is based on a copy from source to target and delete of the source folder, if
     * no error returned on the way.
     * If the task can be executed immediately, the execute method is done and its result is returned
     * else the task object is returned; in this case the permission has to be requested by the user.
     *
     * @param desc an optional description for the move task
     */
    public static ResultAndInfo<SafTask> moveFolder(Context context, String desc, FolderInfo sourceFolder, FileInfo destFolder) {

        if (!UiHelper.LOLLIPOP)
            return null;

        // First produce a root task from an inner class
        SafTask rootTask = new SafTask() {

            @Override
            ResultAndInfo doWork(ContentResolver contentResolver, final Uri rootDocumentUri) {
                // nothing to do
                return null;
            }

            @Override
            FileSystemInfo getFileSystemInfo() {
                return null;
            }
        };
        SafTask lastTask = addCopyFolder(sourceFolder, destFolder, rootTask);
        // The delete of the source folder comes after the last copy task. Because execute stops on
        // the first failure, the source is deleted only if every create and copy succeeded.
        lastTask.nextTask = new SafDelete(Collections.singletonList(sourceFolder));
        SafTask rootTaskNext = rootTask.nextTask;
        rootTaskNext.description = desc;
        return immediateExecutionCheck(rootTaskNext, context);
    }

    /**
     * Utilities to chain
     *
     * @param task     the last task in a previously defined chain (may by null)
     * @param nextTask the newly chained task that is to be executed after the last task
     * @return Parameter nextTask to enable return value assignment to last for
     * sample last=chain(last,task)
     */
    public static SafTask chain(SafTask task, SafTask nextTask) {

        // This overwrites any nextTask that the previous task already had, so chaining twice from
        // the same task drops the earlier successor.
        if (task != null) {
            task.nextTask = nextTask;
        }
        return nextTask;
    }

    /**
     * Check if a task might be executed immediately or not. This depends if the permission
     * is available by the SAFHelper. If so also the process is started and the ResultAndInfo return
     * parameter contains the ResultAndInfo of the execution. Else the task is set in the
     * ResultAndInfo return parameter and no execution is done. The caller of that code can then wait
     * for the Activity callback and re-trigger the execution.
     *
     * @return the execution result, if execution is possible, else the task
     */
    private static ResultAndInfo<SafTask> immediateExecutionCheck(SafTask task, Context context) {
        // With root access, the chain runs at once and the result wraps its outcome. Without it,
        // the result carries the unexecuted task, which onPickerResult runs later.
        if (SAFHelper.isRootAvailable(context)) {
            return new ResultAndInfo<>(task.execute(context.getContentResolver(), SAFHelper.getRootDocumentUri()));
        } else {
            return new ResultAndInfo<>(task);
        }
    }

    // Passes checked exceptions of the SAF API on without declaring them.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original Throwable is rethrown as it is.
        throw (T) thrown;
    }
}
