/*
 * Receives the contract data response once a contract request succeeds.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseContractData;

public interface ICallbackContractData extends ICallbackBase {
    void success(ApiResponseContractData.Response response);
}
