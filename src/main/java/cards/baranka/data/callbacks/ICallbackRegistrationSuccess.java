/*
 * Receives the raw JSON registration reply, so the caller does its own parsing.
 */
package cards.baranka.data.callbacks;

import com.google.gson.JsonElement;

public interface ICallbackRegistrationSuccess extends ICallbackBase {
    void Success(JsonElement response);
}
