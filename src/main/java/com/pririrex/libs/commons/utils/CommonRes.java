/*
 * Holds helpers for resources shared across the commons library; its one helper loads a typeface
 * from the asset path held in a string resource.
 */
package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

/**
 * Shared resources of the commons library.
 */
public final class CommonRes {

    private CommonRes() {
    }

    /**
     * Loads the typeface of the asset whose path the string resource holds.
     */
    @NonNull
    public static Typeface loadTypeface(@NonNull Context context, @StringRes int resAssetPath) {
        return Typeface.createFromAsset(context.getAssets(), context.getString(resAssetPath));
    }
}
