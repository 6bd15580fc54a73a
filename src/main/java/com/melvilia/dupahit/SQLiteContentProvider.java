/*
 * Abstract ContentProvider base that keeps a separate Boolean value for each calling thread.
 */
package com.melvilia.dupahit;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
