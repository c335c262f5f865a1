/*
 * Combines the single-check success with ICallbackBase's fail and error paths.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetClientCheck;

/**
 * Receives one client check.
 */
public interface ICallbackGetClientCheck extends ICallbackBase {
    void Success(ApiResponseGetClientCheck.ClientCheck clientCheck);
}
