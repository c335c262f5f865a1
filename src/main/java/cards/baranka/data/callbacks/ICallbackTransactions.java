/*
 * Combines the transaction-array success with ICallbackBase's fail and error paths.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseTransactions;

/**
 * Receives the transactions as an array.
 */
public interface ICallbackTransactions extends ICallbackBase {
    void Success(ApiResponseTransactions.ClientTransaction[] transactions);
}
