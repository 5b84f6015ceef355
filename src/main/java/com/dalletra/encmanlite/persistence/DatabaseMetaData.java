/*
 * Names the columns and stored keys of the key/value metadata table.
 */
package com.dalletra.encmanlite.persistence;

import java.io.Serializable;

/**
 * The keys and projection of the key/value meta data table.
 */
public final class DatabaseMetaData implements Serializable {

    public static final String KEY = "key";
    public static final String VALUE = "value";

    public static final String KEY_VERSION = "version";
    public static final String KEY_FAILURES = "failures";
    public static final String KEY_CHALLENGE = "challenge";
    public static final String KEY_CHALLENGE_NEW = "c_new";
    public static final String KEY_RESPONSE = "response";
    public static final String KEY_RESPONSE_NEW = "r_new";

    /**
     * A cursor follows projection order, so column 0 holds the key and column 1 the value.
     */
    public static final String[] PROJECTION_BASE = new String[]{
            KEY, VALUE
    };

}
