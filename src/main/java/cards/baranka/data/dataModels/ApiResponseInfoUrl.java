/*
 * Envelope whose response object holds only the information page URL.
 */
package cards.baranka.data.dataModels;

public class ApiResponseInfoUrl extends ApiResponse {
    public ResponseInfoUrl response;

    public class ResponseInfoUrl {
        public String url;
    }
}
