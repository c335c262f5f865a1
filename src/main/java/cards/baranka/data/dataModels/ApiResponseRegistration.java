/*
 * Keeps the registration reply as an unparsed Gson JsonElement.
 */
package cards.baranka.data.dataModels;

import com.google.gson.JsonElement;

public class ApiResponseRegistration extends ApiResponse{
    public JsonElement response;
}
