/*
 * Models the providers reply: each provider's address parts, phone, coordinates, distance in
 * kilometres and optional custom-order text and link. getProviders returns the stored list itself,
 * so changes by the caller show up in this object.
 */
package cards.baranka.data.dataModels;

import java.util.List;

public class ApiResponseGetProviders extends ApiResponse{
    private List<Provider> response;

    public List<ApiResponseGetProviders.Provider> getProviders() { return response;}

    public class Provider {
        public int id;
        public String name;
        public String city;
        public String street;
        public String house;
        public String flat;
        public String entrance;
        public String phone;
        public double longitude;
        public double latitude;
        public double distanceKm;

        public String customOrderDescription;
        public String customOrderUrl;

        public Provider(){

        }
    }
}
