/*
 * Collects the paths of recorded patches whose files still exist and loads them with a
 * DexClassLoader whose parent is the app loader. Through reflection on
 * BaseDexClassLoader.pathList, it puts that loader's dex elements in front of the app loader's
 * own, so classes in the patches are found first. isFixAvailable runs the same lookup without
 * loading anything, and apply reports through FixCallback.
 */
package com.welretia.mhotfix;

import android.content.Context;
import android.text.TextUtils;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 修复控制类：找出已验证的补丁（有修复状态且文件存在），把补丁的dex元素放到应用类加载器自己的dex元素前面
 */
final class FixController {

    boolean isFixAvailable(Context context) {
        return !patches(context).isEmpty();
    }

    void apply(Context context, FixCallback callback) {
        List<String> patches = patches(context);
        // With no patch, the class loader is left untouched and only onFailure is called.
        if (patches.isEmpty()) {
            callback.onFailure();
            return;
        }
        try {
            ClassLoader appLoader = context.getClassLoader();
            if (!(appLoader instanceof BaseDexClassLoader)) {
                throw new IllegalStateException("应用的类加载器不是dex类加载器:" + appLoader);
            }
            for (String patch : patches) {
                // Android 14起动态加载的文件必须是只读的
                new File(patch).setReadOnly();
            }
            Field pathList = field(BaseDexClassLoader.class, "pathList");
            // Patch paths are joined with the path separator, for example "a.apk:b.apk"; optimized
            // output goes to the app-private "fix_dex" directory.
            Object patchList = pathList.get(new DexClassLoader(TextUtils.join(File.pathSeparator, patches),
                    context.getDir("fix_dex", Context.MODE_PRIVATE).getPath(), null, appLoader));
            // Holds the IOExceptions of the entries the dex path list could not open; null means
            // no entry failed.
            IOException[] errors = (IOException[]) field(patchList.getClass(), "dexElementsSuppressedExceptions").get(patchList);
            if (errors != null) {
                // 补丁里没有dex
                throw errors[0];
            }
            Object appList = pathList.get(appLoader);
            Field dexElements = field(appList.getClass(), "dexElements");
            Object[] patchElements = (Object[]) dexElements.get(patchList);
            Object[] appElements = (Object[]) dexElements.get(appList);
            // The new array uses the app array's component type, so the dexElements field accepts
            // it.
            Object[] elements = (Object[]) Array.newInstance(appElements.getClass().getComponentType(),
                    patchElements.length + appElements.length);
            // Patch elements go first. For example, one patch element and two app elements give a
            // new array of 3 with the patch at index 0. Class lookup walks the elements in order,
            // so the patch copy of a class wins.
            System.arraycopy(patchElements, 0, elements, 0, patchElements.length);
            System.arraycopy(appElements, 0, elements, patchElements.length, appElements.length);
            // Only classes the app loader has not loaded yet resolve from the patch; classes
            // already loaded stay as they are.
            dexElements.set(appList, elements);
        } catch (Exception e) {
            // Any reflection, loading or file error is logged and reported as failure, and the
            // app's elements are left unchanged unless the final set already ran.
            FixLogger.error("补丁加载失败:" + e);
            callback.onFailure();
            return;
        }
        FixLogger.log("补丁已加载:" + patches);
        callback.onSuccess();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static List<String> patches(Context context) {
        List<String> patches = new ArrayList<>();
        // Fix_All is read before Fix_Single, so a full patch comes first in the list and its
        // classes win over a single-channel patch.
        for (String state : new String[]{"Fix_All", "Fix_Single"}) {
            String name = FixUtils.prefs(context).getString(state, null);
            // String.valueOf turns a missing name into "null" so a File can still be built; the
            // name check below then skips it.
            File file = FixUtils.downloadedFile(context, String.valueOf(name));
            if (name != null && file.isFile()) {
                patches.add(file.getPath());
            }
        }
        return patches;
    }
}
