/*
 * Test helper that reaches Android's window manager through reflection to click an item of the
 * open popup by menu id, failing the test when that item is absent.
 */
package com.miderio.debtplanner;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Picks an item of the popup menu shown last (androidx PopupMenu has no Robolectric shadow): it
 * finds the popup's list in the newest window and clicks the item's row.
 */
public final class TestPopup {
    private TestPopup() {
    }

    public static void click(int itemId) {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(TestPopup.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        // The last root name is taken as the newest window, which is where the popup's list lives.
        String[] names = ReflectionHelpers.callInstanceMethod(global, "getViewRootNames");
        View root = ReflectionHelpers.callInstanceMethod(global, "getRootView",
                ClassParameter.from(String.class, names[names.length - 1]));
        ListView list = findList(root);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // No row view is passed; position and id are both the index.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no such popup item");
    }

    /**
     * Depth-first over children in order, returning the first ListView found, or null when the
     * tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
