/*
 * Wraps a map from string keys to AppPage values.
 */
package cards.baranka.data.dataModels

import cards.baranka.data.local.AppPage

data class MenuItemMapTitleType(
    val menuItemMap: Map<String, AppPage>
)
