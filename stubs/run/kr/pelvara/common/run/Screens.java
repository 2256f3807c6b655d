// Part of the launcher (see AppRun): reads what the screen shows, finds views by id or text, and
// draws a schematic PNG of each screen (boxes, colours and texts of the visible views) with the
// JDK's imaging, since Robolectric draws no pixels here.
package kr.pelvara.common.run;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

final class Screens {
    static Activity current;
    private static int toasts;

    private Screens() {
    }

    /** The windows on screen: the top activity's own and those it opened (dialogs, menus). */
    static List<View> roots() {
        List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> shown = new ArrayList<>();
        if (current == null) return shown;
        shown.add(current.getWindow().getDecorView());
        for (View root : all) {
            if (root != shown.get(0) && root.getVisibility() == View.VISIBLE && owner(root.getContext()) == current) {
                shown.add(root);
            }
        }
        return shown;
    }

    private static Activity owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    static Dialog topDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A visible view by its id name, else by its text; the topmost window first. */
    static View find(String target) {
        List<View> roots = roots();
        int id = current.getResources().getIdentifier(target, "id", current.getPackageName());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), id, target);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, int id, String text) {
        if (!view.isShown()) return null;
        if ((id != 0 && view.getId() == id)
                || (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
                || (view.getContentDescription() != null && text.equalsIgnoreCase(view.getContentDescription().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void print(Activity activity, String after, int number) {
        current = activity;
        StringBuilder out = new StringBuilder("=== screen " + number + " (after: " + after + ")");
        if (activity == null) {
            System.out.println(out.append(": the app has closed"));
            return;
        }
        out.append(": ").append(activity.getClass().getSimpleName()).append(" \"").append(activity.getTitle()).append("\"\n");
        List<View> roots = roots();
        for (View root : roots) texts(root, out);
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.println(out);
        draw(roots, new File("target/screens/" + String.format("%03d", number) + "-" + activity.getClass().getSimpleName() + ".png"));
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append("  [").append(edit.getText().length() > 0 ? edit.getText() : "<" + edit.getHint() + ">").append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append("  (").append(view.getContentDescription()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private static void draw(List<View> roots, File file) {
        if (roots.isEmpty()) return;
        View base = roots.get(0);
        BufferedImage image = new BufferedImage(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (View root : roots) {
            if (root != base) {
                // A window above the activity dims what is under it.
                g.setColor(new Color(0, 0, 0, 90));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            draw(root, g, at[0], at[1]);
        }
        g.dispose();
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            System.out.println("! " + e);
        }
    }

    /** The text's lines, each broken at spaces to fit the width. */
    private static List<String> wrap(String text, java.awt.FontMetrics metrics, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && metrics.stringWidth(line + " " + word) > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private static void draw(View view, Graphics2D g, int x, int y) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) return;
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            g.setColor(new Color(((ColorDrawable) background).getColor(), true));
            g.fillRect(x, y, view.getWidth(), view.getHeight());
        } else if (background != null || view instanceof ImageView || view.isClickable()) {
            g.setColor(new Color(0, 0, 0, 60));
            g.drawRect(x, y, view.getWidth() - 1, view.getHeight() - 1);
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() == null ? "" : textView.getHint().toString();
            g.setColor(new Color(textView.getText().length() > 0 ? textView.getCurrentTextColor() : textView.getCurrentHintTextColor(), true));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, (int) textView.getTextSize())));
            java.awt.Shape clip = g.getClip();
            g.clipRect(x, y, view.getWidth(), view.getHeight());
            int width = view.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
            int line = y + textView.getPaddingTop() + (int) textView.getTextSize();
            for (String part : wrap(text, g.getFontMetrics(), width)) {
                g.drawString(part, x + textView.getPaddingLeft(), line);
                line += (int) (textView.getTextSize() * 1.3f);
            }
            g.setClip(clip);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                draw(child, g, x + child.getLeft() - group.getScrollX(), y + child.getTop() - group.getScrollY());
            }
        }
    }
}
