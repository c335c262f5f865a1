/*
 * Combines the auto-registration success with ICallbackBase's fail and error paths for one
 * request.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg;

/**
 * Receives the auto-registration reply.
 */
public interface ICallbackRegistrationGetAutoReg extends ICallbackBase {
    void Success(ApiResponseRegistrationGetAutoReg.Response response);
}
