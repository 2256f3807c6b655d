// Stand-in for SheetMenu (com.github.whalemare:sheetmenu, not served here), written from its
// callers: the menu item that was tapped, by id and title.
package ru.whalemare.sheetmenu;

public class ActionItem {
    private final int id;
    private final CharSequence title;

    public ActionItem(int id, CharSequence title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }
}
