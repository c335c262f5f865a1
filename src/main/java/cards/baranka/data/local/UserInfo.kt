/*
 * Holds the user's session and settings in SharedPreferences through Kotpref delegates. Each
 * property reads or writes its stored value when accessed. Plain values use typed delegates, and
 * model objects are stored as Gson JSON. Kotpref must be initialized before first access.
 */
package cards.baranka.data.local

import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.dataModels.ApiResponseGetAppPages
import cards.baranka.data.dataModels.MenuItemMapTitleType
import cards.baranka.presentation.screens.taxi.Order
import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.enumpref.enumValuePref
import com.chibatching.kotpref.gsonpref.gsonNullablePref

object UserInfo : KotprefModel() {
	var phone by nullableStringPref()
	var deviceId: String by stringPref()
	var customerId by nullableStringPref()

	var pin by nullableStringPref()

	var isStarterUrlShown by booleanPref(false)
	var showMapTutorial by booleanPref(false)
	/**
	 * Null until first assigned, and assigning null clears the stored value.
	 */
	var clientInfo by gsonNullablePref<ApiResponseClientInfo.ClientInfo?>()
	var clientCards by gsonNullablePref<List<ApiResponseClientCards.CardInfo>?>()
	var fromAuthoregistration by booleanPref(false)
	var agreementApplied by booleanPref(true)
	/**
	 * Stored under the enum constant's name, and reads OFFLINE when nothing has been saved.
	 */
	var isWorking by enumValuePref(IsWorking.OFFLINE)
	var activerOrder by gsonNullablePref<Order?>()
	var appPages by gsonNullablePref<ApiResponseGetAppPages.Pages?>()
	var menuItemMapTitleType by gsonNullablePref<MenuItemMapTitleType?>()

}

/**
 * Java callers reach this constant as UserInfoKt.PREFERENCES_NAME, the facade class of this file.
 */
const val PREFERENCES_NAME = "BarankaPreferences"
