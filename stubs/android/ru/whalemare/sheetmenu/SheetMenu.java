// Stand-in for SheetMenu (com.github.whalemare:sheetmenu, not served here), written from its
// callers: shows a menu resource's items as a list in a bottom sheet, with an optional title; a
// tap closes the sheet and calls back with the item.
package ru.whalemare.sheetmenu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import ru.whalemare.sheetmenu.layout.LinearLayoutProvider;

public class SheetMenu {
    private final Context context;
    private final int menuRes;
    private final CharSequence title;
    private final Function1<ActionItem, Unit> onClick;
    private final LinearLayoutProvider layoutProvider;

    public SheetMenu(Context context, int menuRes, CharSequence title,
                     Function1<ActionItem, Unit> onClick) {
        this(context, menuRes, title, onClick, new LinearLayoutProvider());
    }

    public SheetMenu(Context context, int menuRes, CharSequence title,
                     Function1<ActionItem, Unit> onClick, LinearLayoutProvider layoutProvider) {
        this.context = context;
        this.menuRes = menuRes;
        this.title = title;
        this.onClick = onClick;
        this.layoutProvider = layoutProvider != null ? layoutProvider : new LinearLayoutProvider();
    }

    public void show(Context context) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        ViewGroup list = layoutProvider.provideLayout(context);
        int padding = dp(context, 16);

        if (title != null && title.length() > 0) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setPadding(padding, padding, padding, padding);
            list.addView(titleView);
        }

        Menu menu = new MenuBuilder(this.context);
        new MenuInflater(this.context).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            final ActionItem action = new ActionItem(item.getItemId(), item.getTitle());
            // Each item becomes a plain text row with no icon, whereas the library also shows menu
            // item icons.
            TextView itemView = new TextView(context);
            itemView.setText(item.getTitle());
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (onClick != null) {
                        onClick.invoke(action);
                    }
                }
            });
            list.addView(itemView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        dialog.setContentView(list);
        dialog.show();
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
