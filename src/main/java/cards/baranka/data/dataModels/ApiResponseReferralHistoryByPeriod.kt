/*
 * Models a referral history reply for one period: a total bonus, progress on each condition, and
 * per-driver trip and bonus rows, all held as nullable strings.
 */
package cards.baranka.data.dataModels

class ApiResponseReferralHistoryByPeriod : ApiResponse() {

    var response: HistoryByPeriod? = null

    data class HistoryByPeriod(
        var totalBonus: String?,
        var strictConditionMode: String?,
        var conditions: List<Conditions>?,
        var drivers: List<Drivers>?,
        var driverActualDate: String?
    )

    data class Conditions(
        var name: String?,
        var isDone: String?,
        var doneValue: String?,
        var totalValue: String?
    )

    /**
     * One entry per driver, with trip count, trip sum and bonus.
     */
    data class Drivers(
        var driverName: String?,
        var driverCreationDate: String?,
        var tripsCount: String?,
        var tripsSum: String?,
        var bonus: String?
    )

}
