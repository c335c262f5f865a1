/*
 * A static no-op hook: ControlMenu receives the drawer Menu, keeps no state and returns without
 * touching it.
 */
package cards;

import android.view.Menu;

/**
 * Per-flavour hook for the drawer menu, beside CustomContactsController. In this flavour the
 * drawer holds just the pages the server lists, which MainActivity adds after this call, so the
 * menu is left as it is.
 */
public class CustomMenuController {
    public static void ControlMenu(Menu menu) {
    }
}
