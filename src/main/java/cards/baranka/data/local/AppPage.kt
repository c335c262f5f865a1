/*
 * Maps page type strings to app pages, each with a menu title and an icon resource, and falls back
 * to NONE for types it does not know.
 */
package cards.baranka.data.local

import cards.baranka.R

enum class AppPage(
        val type: String,
        val lastTitle: String,
        val menuIconIndex: Int) {
    DASHBOARD("DASHBOARD", "Начальный экран", R.drawable.ic_start_screen),
    BALANCES("BALANCES", "Мои балансы", R.mipmap.ic_main),
    TAXIMETER("TAXIMETER", "Перевозка пассажиров", R.drawable.ic_taxi),
    CASHBOX("CASHBOX", "Онлайн-касса", R.mipmap.ic_online_cash),
    WITHDRAWALS("WITHDRAWALS", "Заявки на вывод", R.mipmap.ic_requests),
    JUMPER("JUMPER", "Jumper", R.mipmap.ic_about),
    REQUISITES("REQUISITES", "Мои реквизиты", R.mipmap.ic_requisites),
    REFERAL_BONUSES("REFERAL_BONUSES", "Бонусы за приглашения", R.drawable.ic_bonus_programm),
    REFER_FRIEND("REFER_FRIEND", "Пригласи друга", R.mipmap.ic_referall),
    START_WORK("START_WORK", "Начало работы", R.drawable.ic_start_work),
    NEWS("NEWS", "Новости", R.mipmap.ic_news),
    CONTACTS("CONTACTS", "Контакты", R.mipmap.ic_contacts),

    /**
     * Fallback entry, with zero as its icon value.
     */
    NONE("", "", 0);

    companion object {
        /**
         * Searches the entries in order, comparing the exact, case-sensitive type. A null or
         * unmatched type gives NONE; for example, "NEWS" gives NEWS but "news" gives NONE.
         */
        fun getAppPageByType(pageType: String?): AppPage = values().find { pageType == it.type } ?: NONE

        /**
         * Uses the same lookup but returns only the icon resource, or 0 when no entry matches.
         */
        fun getMenuIconIndexByType(pageType: String?): Int = values().find { pageType == it.type }?.menuIconIndex
                ?: 0
    }
}
