// Stand-in for SheetMenu (com.github.whalemare:sheetmenu, not served here), written from its
// callers: makes the vertical list the sheet's items are put in.
package ru.whalemare.sheetmenu.layout;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LinearLayoutProvider {
    public LinearLayoutProvider() {
    }

    public ViewGroup provideLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
}
