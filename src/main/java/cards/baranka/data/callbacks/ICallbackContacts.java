/*
 * Receives the customer contacts object once a contacts request succeeds.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetContacts;

public interface ICallbackContacts extends ICallbackBase{
    void Success(ApiResponseGetContacts.CustomerContacts oContacts);
}
