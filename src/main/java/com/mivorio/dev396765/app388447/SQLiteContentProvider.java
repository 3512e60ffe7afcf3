/*
 * Abstract ContentProvider base that gives each thread its own Boolean flag through a ThreadLocal.
 */
package com.mivorio.dev396765.app388447;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    /** Per-thread flag. */
    private final ThreadLocal<Boolean> openFlag = new ThreadLocal<Boolean>();
}
