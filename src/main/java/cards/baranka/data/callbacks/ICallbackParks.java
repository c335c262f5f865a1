/*
 * Combines the park-list success with ICallbackBase's fail and error paths for one request.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ClientPark;

import java.util.List;

/**
 * Receives the parks the client belongs to.
 */
public interface ICallbackParks extends ICallbackBase {
    void Success(List<ClientPark> parks);
}
