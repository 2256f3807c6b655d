/*
 * Screen and keyboard helpers that take display metrics and the input method service from the
 * application context held by AppContext. Showing the keyboard is deferred with a posted runnable,
 * while hiding acts at once using a window token.
 */
package kr.pelvara.common.extensions;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import kr.pelvara.common.common.AppContext;

public class ViewUtils {
    public static float dpToPx(float dp) {
        // Scales by the display density: 16 dp at density 2.0 gives 32.0 px, and the float is not
        // rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, AppContext.getContext().getResources().getDisplayMetrics());
    }

    public static int getScreenWidth() {
        Display defaultDisplay = ((WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The width in pixels of the default display, as its metrics report it.
        defaultDisplay.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static void hideKeyboard(Context context) {
        // Only an Activity has a window to take the token from; other contexts and null do
        // nothing.
        if (context != null && (context instanceof Activity)) {
            View contentView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            ((InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        // Uses a default delay of 100 ms.
        showKeyboard(view, 100);
    }

    private static void focusAndShowKeyboard(View view) {
        // Focus is requested before showSoftInput, which targets this view.
        view.requestFocus();
        ((InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    public static void showKeyboard(View view, long delayMillis) {
        // postDelayed runs the lambda later on the view's UI thread, after delayMillis.
        view.postDelayed(() -> focusAndShowKeyboard(view), delayMillis);
    }

    public static int getScreenHeight() {
        Display defaultDisplay = ((WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static void hideKeyboard(View view) {
        // A null view is ignored.
        if (view != null) {
            ((InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
