package cn.m4399.ad.support;

import android.support.v4.app.Fragment;

public class FragmentFactory {

    /**
     * A new instance of the given fragment class, or null when it cannot be made.
     */
    public static Fragment create(Class<? extends Fragment> type) {
        try {
            // This needs a public no-argument constructor. Otherwise the failure is logged and
            // null is returned.
            return type.newInstance();
        } catch (Exception e) {
            AdLogger.error("Create fragment failed: %s", e);
            return null;
        }
    }
}
