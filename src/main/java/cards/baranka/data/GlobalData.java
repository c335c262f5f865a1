/*
 * Holds process-wide mutable state as unsynchronized statics; lastAppState starts at
 * AppState.Start and the remaining fields start at Java defaults.
 */
package cards.baranka.data;

import cards.baranka.presentation.utils.AppState;

public class GlobalData {
    public static AppState lastAppState = AppState.Start;
    public static AppState changeAppState;
    public static int activityCreatingCount = 0;
    public static boolean START_NEWS_FROM_NOTIFICATION;

    public static String OFFER_URL;
    public static String CONTACTS_URL;

    public static boolean havePermissionLocation = false;
}
