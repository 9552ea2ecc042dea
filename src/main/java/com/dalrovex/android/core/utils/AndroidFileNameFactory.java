/*
 * Resolves FileNameFactory's cache and local folders from an Android Context, which must be set
 * through setContext before any path is requested.
 */
package com.dalrovex.android.core.utils;

import android.content.Context;

import com.dalrovex.core.utils.FileNameFactory;

public class AndroidFileNameFactory extends FileNameFactory {

    /**
     * FileNameFactory.getInstance finds this two-String constructor by reflection.
     */
    public AndroidFileNameFactory(String customerName, String mapId) {
        super(customerName, mapId);
    }

    /**
     * Writes the static field declared in FileNameFactory, so every instance shares it.
     */
    public static void setContext(Context newContext) {
        context = newContext;
    }

    @Override
    public String getCacheFolderPath() {
        return context.getCacheDir().toString();
    }

    @Override
    public String getLocalFolderPath() {
        return context.getFilesDir().toString();
    }
}
