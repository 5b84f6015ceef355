/*
 * Holds one file-suffix include or directory-exclude rule, together with the column names, int
 * codes and column indexes used to store it in a table and read it back.
 */
package com.dalletra.encmanlite.persistence;

public class DiskMatchEntry {

    public static final String _ID = "_id";
    public static final String TYPE = "type";
    public static final String ACTIVE = "active";
    public static final String USERDEFINED = "userDefined";
    public static final String PATTERN = "pattern";
    public static final String DESCRIPTION = "description";

    public static final int FILE_SUFFIX_INCLUDE = 0;
    public static final int DIR_EXACT_EXCLUDE = 1;

    /**
     * The active flag is inverted: 0 means active. USERDEFINED uses 1 for true.
     */
    public static final int ACTIVE_TRUE = 0;
    public static final int ACTIVE_FALSE = 1;

    public static final int USERDEFINED_FALSE = 0;
    public static final int USERDEFINED_TRUE = 1;

    /**
     * These indexes must stay in step with the column positions in PROJECTION_LIST.
     */
    public static final int PROJECTION_LIST_ID = 0;
    public static final int PROJECTION_LIST_TYPE = 1;
    public static final int PROJECTION_LIST_ACTIVE = 2;
    public static final int PROJECTION_LIST_USERDEF = 3;
    public static final int PROJECTION_LIST_PATTERN = 4;
    public static final int PROJECTION_LIST_DESCRIPTION = 5;

    public static final String[] PROJECTION_LIST = new String[]{
            _ID, TYPE, ACTIVE, USERDEFINED, PATTERN, DESCRIPTION
    };
    /**
     * A null projection asks an Android query for all columns.
     */
    public static final String[] PROJECTION_ALL = null;
    /**
     * Sorts by type first, so suffix includes (0) list before directory excludes (1), then by
     * description.
     */
    public static final String SORT_ORDER_DESCRIPTION = TYPE + " ASC, " + DESCRIPTION + " ASC";
    public long id;
    public int type;
    public int active;
    public int userDefined;
    public String pattern;
    public String description;

    /**
     * Defaults to active and not user-defined; id stays 0 unless the six-argument constructor sets
     * it.
     */
    public DiskMatchEntry(int type, String pattern, String description) {
        this(type, ACTIVE_TRUE, USERDEFINED_FALSE, pattern, description);
    }

    public DiskMatchEntry(int type, int active, String pattern, String description) {
        this(type, active, USERDEFINED_FALSE, pattern, description);
    }

    public DiskMatchEntry(int type, int active, int userDefined, String pattern, String description) {
        this.type = type;
        this.active = active;
        this.userDefined = userDefined;
        this.pattern = pattern;
        this.description = description;
    }

    public DiskMatchEntry(long id, int type, int active, int userDefined, String pattern, String description) {
        this.id = id;
        this.type = type;
        this.active = active;
        this.userDefined = userDefined;
        this.pattern = pattern;
        this.description = description;
    }
}
