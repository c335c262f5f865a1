/*
 * Combines the referral-info success with ICallbackBase's fail and error paths for one request.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseReferralInfo;

/**
 * Receives the referral info object.
 */
public interface ICallbackReferralInfo extends ICallbackBase {
    void Success(ApiResponseReferralInfo.ReferralInfo referralInfo);
}
