/*
 * Holds the main screen's state: the card balance starts as Resource.Loading, and lastCardId is a
 * var, so it can change without copy().
 */
package cards.baranka.presentation.screens.main

import cards.baranka.framework.Resource

data class MainViewState(
    val cardBalance: Resource<String> = Resource.Loading,
    var lastCardId: String? = null
)
