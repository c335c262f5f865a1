/*
 * Parks envelope that the networkModule Gson fills through clientParksDeserializer, not by
 * reflection.
 */
package cards.baranka.data.dataModels;

import java.util.List;

public class ApiResponseGetClientParks extends ApiResponse {
    /**
     * Null when the reply carries no park list.
     */
    public List<ClientPark> response;
}
