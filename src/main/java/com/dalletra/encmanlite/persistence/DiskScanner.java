package com.dalletra.encmanlite.persistence;

import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.common.FileInfo;
import com.dalletra.encmanlite.common.FolderInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The DiskScanner creates FolderInfo objects for a given folder by scanning the disk.
 * It also gets and lists all matching files given a start folder by the
 * findAllMatchingFiles() function.
 * scanFolder() respects the current DiskMatch of the application,
 * findAllMatchingFiles() the given DiskMatch.
 */
public class DiskScanner {

    private static final File[] EMPTY_FILE_LIST = new File[0];
    private static final File[] EMULATED_0_HACK = new File[]{new File("/storage/emulated/0")};

    /**
     * This file filter accepts every plain file.
     */
    public static FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isFile();
        }
    };
    /**
     * This file filter accepts directories whose name does not end with a dot.
     */
    public static FileFilter dirFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory() && !file.getName().endsWith(".");
        }
    };

    public static FolderInfo getTopFolder() {
        File topRoot = new File(FileIoHandling.getStartRoot());
        FolderInfo topFolderInfo = new FolderInfo(topRoot);
        return topFolderInfo;
    }

    /**
     * Fills the folder with its direct children and gives each included subfolder its own
     * children. Folders found on that second level get no contents.
     */
    public static void scanFolder(FolderInfo scanFolderInfo) {

        File scanFolder = scanFolderInfo.getFile();

        ArrayList<FileInfo> subFileInfos = new ArrayList<FileInfo>();
        File[] content = listFiles(scanFolder);
        for (File subFile : content) {
            // An unreadable subfolder yields an empty list from listFiles rather than an error.
            if (subFile.isDirectory() && includeDir(subFile)) {
                FolderInfo subFolderInfo = new FolderInfo(subFile);
                // Go for a second level.
                ArrayList<FileInfo> subSubFileInfos = new ArrayList<FileInfo>();
                File[] subContent = listFiles(subFile);
                for (File subSubFile : subContent) {
                    if (subSubFile.isDirectory() && includeDir(subSubFile)) {
                        FolderInfo subSubFolderInfo = new FolderInfo(subSubFile);
                        subSubFileInfos.add(subSubFolderInfo);
                    } else if (subSubFile.isFile() && includeFile(subSubFile)) {
                        FileInfo subSubFileInfo = new FileInfo(subSubFile);
                        subSubFileInfos.add(subSubFileInfo);
                    }
                }
                subFolderInfo.setAll(subSubFileInfos);
                subFileInfos.add(subFolderInfo);
            } else if (subFile.isFile() && includeFile(subFile)) {
                FileInfo subFileInfo = new FileInfo(subFile);
                subFileInfos.add(subFileInfo);
            }
        }
        // Only the top level is sorted; second-level lists keep the listFiles order.
        Collections.sort(subFileInfos);
        scanFolderInfo.setAll(subFileInfos);
    }

    /**
     * Match a folder according to the state of "respectFolderFilters".
     *
     * @param file File object to be checked
     * @return true, if this directory should be included in the file tree.
     */
    private static boolean includeDir(File file) {
        // With folder filters, do NOT include the emulated storage folders.
        EncMan app = EncMan.getInstance();
        // With folder filters off, every directory passes, including the emulated storage paths.
        return !app.respectFolderFilters || (app.getCurrentDiskMatch().matchDirectory(file)
                && (!"/storage/emulated/legacy".equals(file.getAbsolutePath()))
                && (!"/storage/emulated/0".equals(file.getAbsolutePath())));
    }

    /**
     * Match a file to include in the file tree according to the state of "respectFileFilters".
     *
     * @param file File object to be checked
     * @return true, if this file should be included in the file tree.
     */
    private static boolean includeFile(File file) {
        // Do NOT include files that cannot be read.
        EncMan app = EncMan.getInstance();
        // The canRead check applies even when file filters are off.
        return ((!app.respectFileFilters || app.getCurrentDiskMatch().matchFile(file))
                && file.canRead());
    }

    /**
     * If path is /storage/emulated, then the API listFiles may not work.
     * Our hack gives back a List containing "/storage/emulated/0"
     *
     * @param file The file for path /storage/emulated
     * @return A list containing "/storage/emulated/0"
     */
    private static File[] listFiles(File file) {

        File[] content = file.listFiles();
        // Only this exact absolute path is rewritten; every other folder keeps its listFiles
        // result.
        if ("/storage/emulated".equals(file.getAbsolutePath())) {
            // Being on a device with Storage Emulated 0
            if (content == null || content.length == 0) {
                content = EMULATED_0_HACK;
            } else if (content.length == 2 && ("0".equals(content[0].getName()) || "legacy".equals(content[0].getName()))
                    && ("0".equals(content[1].getName()) || "legacy".equals(content[1].getName()))) {
                content = EMULATED_0_HACK;
            }
        }

        // Callers always get an array, never null.
        if (content == null) {
            return EMPTY_FILE_LIST;
        }
        return content;
    }

    /**
     * Adds into values: [0] file count, [1] directory count, [2] total file bytes. The array needs
     * at least three elements and is not reset here. Returns -1 if this or any nested directory is
     * unreadable, else 0.
     */
    public static int calculateFiles(File directory, long[] values) {
        int r = 0;
        if (!directory.canRead()) return -1;
        File[] files = directory.listFiles();
        if (files == null) return -1;
        for (File file : files) {
            if (file.isDirectory()) {
                values[1]++;
                int r1 = calculateFiles(file, values);
                // The smallest result is kept, so a -1 anywhere below propagates while counting
                // continues.
                if (r1 < r) r = r1;
            } else if (file.isFile()) {
                values[0]++;
                values[2] += file.length();
            }
        }
        return r;
    }

    private static void findAllMatchingFiles(List<FileInfo> result, File directory, int level, DiskMatch dm) {
        // Levels above 10 are not visited, and a directory failing matchDirectory cuts off its
        // whole subtree.
        if (level > 10) return;
        if (!dm.matchDirectory(directory)) return;
        File[] files = directory.listFiles(fileFilter);
        if (files != null) {
            for (int i = 0; i < files.length; ++i) {
                File file = files[i];
                if (FileInfo.isExcluded(file)) continue;
                if (dm.matchFile(file)) result.add(new FileInfo(file, false));
            }
        }
        // Subfolder names ending in a dot are not descended into.
        files = directory.listFiles(dirFilter);
        if (files != null) {
            for (int i = 0; i < files.length; ++i) {
                File subdirectory = files[i];
                findAllMatchingFiles(result, subdirectory, level + 1, dm);
            }
        }
    }
}
