/*
 * Turns a list of DiskMatchEntry rules into one compiled suffix regex and a list of path
 * substrings, then tests files and directories against them. The constructor skips inactive
 * entries, folds every active suffix include into a single alternation and keeps directory
 * excludes verbatim. Both match methods reject a path that contains any exclude string; matchFile
 * then also requires the lowercased path to end with an allowed suffix. getDefault supplies the
 * built-in rule set.
 */
package com.dalletra.encmanlite.persistence;

import android.content.res.Resources;
import android.util.Log;

import com.dalletra.encmanlite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DiskMatch {

    /**
     * Kept as passed in, inactive entries included, so callers can read back and edit the full
     * rule list.
     */
    List<DiskMatchEntry> diskMatchEntries;
    /**
     * Exclude strings from active DIR_EXACT_EXCLUDE entries only, tested later as case-sensitive
     * substrings.
     */
    ArrayList<String> dirExcludes;
    Pattern fileSuffixPattern;

    public List<DiskMatchEntry> getDiskMatchEntries() {
        return diskMatchEntries;
    }

    public DiskMatch(List<DiskMatchEntry> diskMatchEntries) {

        this.diskMatchEntries = diskMatchEntries;

        dirExcludes = new ArrayList<String>();
        StringBuilder suffix = null;
        for (DiskMatchEntry dme : diskMatchEntries) {
            // Only ACTIVE_FALSE skips an entry; any other value counts as active.
            if (dme.active == DiskMatchEntry.ACTIVE_FALSE) continue;
            if (dme.type == DiskMatchEntry.FILE_SUFFIX_INCLUDE) {
                // Create a pattern for the allowed suffixes.
                String[] strs = dme.pattern.split("[,]");
                for (String str : strs) {
                    String s = str.toLowerCase();
                    // Throw away any characters, that are not a-z or 0-9
                    StringBuilder cleaned = new StringBuilder();
                    for (int i = 0; i < s.length(); i++) {
                        char c = s.charAt(i);
                        // After lowercasing, only a-z and 0-9 survive, so " .Docx " becomes
                        // "docx"; dots, spaces and other symbols are dropped, which keeps the
                        // regex free of metacharacters.
                        if (c <= ' ' || c > 'z') continue;
                        if (c >= 'a' && c <= 'z') cleaned.append(c);
                        else if (c >= '0' && c <= '9') cleaned.append(c);
                    }
                    String et = cleaned.toString();
                    // A part that cleans to nothing, as in "pdf,,", adds no alternative.
                    if (et.length() > 0) {
                        // A null builder means no alternative has been added yet, so "|" goes only
                        // between alternatives.
                        if (suffix == null) suffix = new StringBuilder();
                        else suffix.append("|");
                        suffix.append("\\.");
                        suffix.append(et);
                    }
                }
            } else if (dme.type == DiskMatchEntry.DIR_EXACT_EXCLUDE) {
                dirExcludes.add(dme.pattern);
            }
        }
        String patternStr;
        if (suffix == null) {
            // With no active suffix, the pattern matches only the whole string "_._"; an absolute
            // path starts with a separator and never equals it, so matchFile then rejects every
            // file.
            patternStr = "^_\\._$";
        } else {
            // For "txt" and "htm,html" this gives ^.*(\.txt|\.htm|\.html)$.
            patternStr = "^.*(" + suffix.toString() + ")$";
        }
        try {
            fileSuffixPattern = Pattern.compile(patternStr);
        } catch (Exception e) {
            // Should never occur ...
            Log.e("encmanlite.UI", "Invalid pattern \"" + suffix + "\"", e);
            // Default pattern = anything with an extension of 3 letters or digits
            fileSuffixPattern = Pattern.compile(".*\\.[a-z0-9][a-z0-9][a-z0-9]$");
        }

    }

    /**
     * A directory fails if its absolute path, with a trailing separator, contains any exclude
     * string anywhere, as a case-sensitive plain substring.
     */
    public boolean matchDirectory(File file) {
        // The trailing separator lets "/LOST.DIR/" match the directory itself: "/sdcard/LOST.DIR"
        // is tested as "/sdcard/LOST.DIR/".
        String filePath = file.getAbsolutePath() + File.separator;
        for (String exclude : dirExcludes) {
            if (filePath.indexOf(exclude) != -1) {
                return false;
            }
        }
        return true;
    }

    public boolean matchFile(File file) {
        // No separator is appended here, yet "/LOST.DIR/" still rejects files inside that
        // directory, and "/." rejects hidden files and anything below a hidden directory.
        String filePath = file.getAbsolutePath();
        for (String exclude : dirExcludes) {
            if (filePath.indexOf(exclude) != -1) {
                return false;
            }
        }
        // The exclude test above uses the path as is, but the suffix test lowercases it, so
        // "REPORT.PDF" matches "\.pdf"; matches() needs the whole path to fit.
        return fileSuffixPattern.matcher(filePath.toLowerCase()).matches();
    }

    /**
     * Builds 11 active and 10 inactive suffix includes, plus 5 directory excludes, of which 3 are
     * active.
     */
    public static DiskMatch getDefault(Resources res) {

        List<DiskMatchEntry> dmEntries = new ArrayList<DiskMatchEntry>();
        // The three-argument constructor makes this entry active, the same as passing ACTIVE_TRUE.
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, "txt", res.getString(R.string.dm_file_txt)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_TRUE, "pdf", res.getString(R.string.dm_file_pdf)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_TRUE, "htm,html", res.getString(R.string.dm_file_htm)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_TRUE, "xml,gpx", res.getString(R.string.dm_file_xml)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_TRUE, "doc,docx", res.getString(R.string.dm_file_doc)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_TRUE, "rtf", res.getString(R.string.dm_file_rtf)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_TRUE, "xls,xlsx", res.getString(R.string.dm_file_xls)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_TRUE, "ppt,pptx,pps,ppsx", res.getString(R.string.dm_file_ppt)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_TRUE, "odt", res.getString(R.string.dm_file_odt)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_TRUE, "ods", res.getString(R.string.dm_file_ods)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_TRUE, "csv", res.getString(R.string.dm_file_csv)));
        // These suffixes start inactive.
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_FALSE, "jpg,jpeg", res.getString(R.string.dm_file_jpg)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_FALSE, "png", res.getString(R.string.dm_file_png)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_FALSE, "aac", res.getString(R.string.dm_file_aac)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_FALSE, "mp3", res.getString(R.string.dm_file_mp3)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_FALSE, "m4a", res.getString(R.string.dm_file_m4a)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_FALSE, "mp4", res.getString(R.string.dm_file_mp4)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_FALSE, "mpg,mpeg", res.getString(R.string.dm_file_mpg)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_FALSE, "3gp", res.getString(R.string.dm_file_3gp)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_FALSE, "flv", res.getString(R.string.dm_file_flv)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.FILE_SUFFIX_INCLUDE, DiskMatchEntry.ACTIVE_FALSE, "swf", res.getString(R.string.dm_file_swf)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.DIR_EXACT_EXCLUDE, "/LOST.DIR/", res.getString(R.string.dm_dir_LOST)));
        // Without slashes, "thumbnails" matches anywhere in a path, including inside file names.
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.DIR_EXACT_EXCLUDE, "thumbnails", res.getString(R.string.dm_dir_THUMBNAILS)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.DIR_EXACT_EXCLUDE, DiskMatchEntry.ACTIVE_FALSE, "/.bookmark", res.getString(R.string.dm_dir_DOT_BOOKMARK)));
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.DIR_EXACT_EXCLUDE, DiskMatchEntry.ACTIVE_FALSE, "/.data/", res.getString(R.string.dm_dir_DOT_DATA)));
        // While this entry is active, "/." already covers the inactive "/.bookmark" and "/.data/"
        // entries.
        dmEntries.add(new DiskMatchEntry(DiskMatchEntry.DIR_EXACT_EXCLUDE, "/.", res.getString(R.string.dm_dir_DOT)));

        return new DiskMatch(dmEntries);
    }
}
