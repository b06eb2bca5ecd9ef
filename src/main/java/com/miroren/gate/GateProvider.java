package com.miroren.gate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content providers are created before Application.onCreate, so the gate starts at process launch
 * without any call from app code. No data is served.
 */
public final class GateProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // check switches to the application context itself.
        Gate.check(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

    @Override
    public String getType(Uri u) { return null; }

    @Override
    public Uri insert(Uri u, ContentValues cv) { return null; }

    @Override
    public int delete(Uri u, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri u, ContentValues cv, String selection, String[] args) { return 0; }
}
