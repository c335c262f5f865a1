/*
 * Envelope whose response object holds only the contacts page URL.
 */
package cards.baranka.data.dataModels;

public class ApiResponseGetContactsUrl extends ApiResponse {
    public ResponseContactsUrl response;

    public class ResponseContactsUrl {
        public String url;
    }
}
