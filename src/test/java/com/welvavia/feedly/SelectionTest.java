/*
 * Checks that a floating text-selection action mode started on the web view gets exactly the two
 * items Highlight and Mute. Tapping each item must send the matching event to listeners that the
 * web UI added on the Selection plugin.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest extends AppTestBase {

    /** Taps a menu item as the menu view does (MenuItemImpl.invoke runs its click listener). */
    private static void tap(MenuItem item) throws Exception {
        // MenuItem has no public invoke, so reflection calls it. invoke runs the item's click
        // listener, as a real tap does.
        item.getClass().getMethod("invoke").invoke(item);
    }

    @Test
    public void selectionMenuGetsHighlightAndMuteThatNotifyTheWebUi() throws Exception {
        // Both listeners are added first, and listenFromWeb waits until the plugin thread has
        // taken each one, so events from the taps below are not lost.
        listenFromWeb("h", "Selection", "highlightSelection");
        listenFromWeb("m", "Selection", "muteSelection");

        // the web view starts a floating text-selection mode; the window tells MainActivity
        ActionMode mode = activity.getBridge().getWebView().startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode m, Menu menu) {
                // Returning true lets the mode start. This callback adds no items, so the two
                // checked below come from the activity.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode m, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode m, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode m) {
            }
        }, ActionMode.TYPE_FLOATING);
        Menu menu = mode.getMenu();
        assertEquals(2, menu.size());
        assertEquals("Highlight", menu.getItem(0).getTitle());
        assertEquals("Mute", menu.getItem(1).getTitle());

        tap(menu.getItem(0));
        assertNotNull("highlightSelection not received", awaitAnswer("h", 5000));
        tap(menu.getItem(1));
        String js = awaitAnswer("m", 5000);
        assertNotNull("muteSelection not received", js);
        assertTrue(js, js.contains("\"success\":true"));
    }
}
