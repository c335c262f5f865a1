/*
 * Checks AppPage's lookup by server type: a known type finds its page, an unknown or null type
 * falls back to NONE, and an unknown type gets icon index 0.
 */
package cards.baranka.data.local

import org.junit.Assert.assertEquals
import org.junit.Test

class AppPageTest {

    @Test
    fun serverPageTypesFindTheirPageAndUnknownOnesFallBackToNone() {
        assertEquals(AppPage.CASHBOX, AppPage.getAppPageByType("CASHBOX"))
        assertEquals(AppPage.NONE, AppPage.getAppPageByType("SOMETHING_NEW"))
        assertEquals(AppPage.NONE, AppPage.getAppPageByType(null))
        assertEquals(0, AppPage.getMenuIconIndexByType("SOMETHING_NEW"))
    }
}
