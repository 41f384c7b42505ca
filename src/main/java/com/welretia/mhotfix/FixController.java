package com.welretia.mhotfix;

import android.content.Context;
import android.text.TextUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the verified patches (fix state and file present) and loads them.
 */
final class FixController {

    ClassLoader patchLoader;

    boolean isFixAvailable(Context context) {
        return !patches(context).isEmpty();
    }

    void apply(Context context, FixCallback callback) {
        List<String> patches = patches(context);
        if (patches.isEmpty()) {
            callback.onFailure();
            return;
        }
        try {
            patchLoader = new DexClassLoader(TextUtils.join(File.pathSeparator, patches),
                    context.getDir("fix_dex", Context.MODE_PRIVATE).getPath(), null, context.getClassLoader());
        } catch (RuntimeException e) {
            FixLogger.error("patch not loaded: " + e);
            callback.onFailure();
            return;
        }
        FixLogger.log("patch loaded: " + patches);
        callback.onSuccess();
    }

    private static List<String> patches(Context context) {
        List<String> patches = new ArrayList<>();
        for (String state : new String[]{"Fix_All", "Fix_Single"}) {
            String name = FixUtils.prefs(context).getString(state, null);
            File file = FixUtils.downloadedFile(context, String.valueOf(name));
            if (name != null && file.isFile()) {
                patches.add(file.getPath());
            }
        }
        return patches;
    }
}
