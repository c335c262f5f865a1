/*
 * Combines the created-check success with ICallbackBase's fail and error paths for one request.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseCreateClientCheck;

/**
 * Receives the check the server has just created.
 */
public interface ICallbackCreateClientCheck extends ICallbackBase {
    void Success(ApiResponseCreateClientCheck.ClientCheck clientCheck);
}
