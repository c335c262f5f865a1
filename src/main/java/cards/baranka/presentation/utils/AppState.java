/*
 * The states MainActivity switches between, one per top-level page.
 */
package cards.baranka.presentation.utils;

/**
 * The screen MainActivity shows; None means no screen has been chosen yet.
 */
public enum AppState {
    None, Start, Main, Taxi, News, Requisites, About, Rules, In, Out
}
