/*
 * Unwraps the countries list from its nested response object; getCountries throws if the reply had
 * no response.
 */
package cards.baranka.data.dataModels;

import java.util.List;

public class ApiResponseGetCountries extends ApiResponse {
    private ResponseGetCountries response;

    private class ResponseGetCountries {
        List<Country> countries;
    }

    public List<Country> getCountries(){
        return this.response.countries;
    }
}
