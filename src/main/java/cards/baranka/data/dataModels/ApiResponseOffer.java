/*
 * Models the offer reply, which carries only a URL.
 */
package cards.baranka.data.dataModels;

public class ApiResponseOffer extends ApiResponse {
    public ResponseOffer response;

    public class ResponseOffer {
        public String url;
    }
}
