/*
 * Receives referral history for one period once that request succeeds, extending the base
 * callback.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod;

public interface ICallbackReferralHistoryByPeriod extends ICallbackBase{
    void Success(ApiResponseReferralHistoryByPeriod.HistoryByPeriod byPeriod);
}
