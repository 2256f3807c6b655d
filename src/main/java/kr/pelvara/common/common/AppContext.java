/*
 * Keeps the application Context in one static field so that static helpers can reach it.
 * setContext must run before getString or isDebuggable, because both dereference the field.
 */
package kr.pelvara.common.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * 앱에서 공통적으로 필요한 정보
 */

public class AppContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static boolean isDebuggable() {
        return ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }
}
