/*
 * Combines the parsed client info success with ICallbackBase's fail and error paths.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseClientInfo;

/**
 * Receives the client info object of a client-info reply.
 */
public interface ICallbackClientInfo extends ICallbackBase {
    void Success(ApiResponseClientInfo.ClientInfo clientInfo);
}
