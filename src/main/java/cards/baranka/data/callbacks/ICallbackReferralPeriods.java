/*
 * Combines the referral-period list success with ICallbackBase's fail and error paths for one
 * request.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseReferralPeriods;

import java.util.List;

/**
 * Receives the referral periods list.
 */
public interface ICallbackReferralPeriods extends ICallbackBase {
    void Success(List<ApiResponseReferralPeriods.Period> periods);
}
