/*
 * Abstract ContentProvider base keeping a per-thread transaction-active flag.
 */
package com.pribevia.radioapp;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
