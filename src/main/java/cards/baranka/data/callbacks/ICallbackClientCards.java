/*
 * Combines the card-list success with ICallbackBase's fail and error, so one object answers every
 * outcome of the request.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseClientCards;

import java.util.List;

/**
 * Receives the card list of a balances reply.
 */
public interface ICallbackClientCards extends ICallbackBase {
    void Success(List<ApiResponseClientCards.CardInfo> cards);
}
