/*
 * Combines the description success with ICallbackBase's fail and error paths.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.TicketDescription;

/**
 * Receives the ticket description text.
 */
public interface ICallbackTicketDescription extends ICallbackBase {
    void Success(TicketDescription.Response response);
}
