package cards.baranka.data.dataModels;

import java.util.List;

public class ApiResponseContractData extends ApiResponse {
    public Response response;

    /**
     * Static, so Gson builds it with its no-argument constructor and a reply without showContract
     * keeps the default.
     */
    public static class Response {
        public String introText;
        public List<ApiResponseGetRegistrationFields.Field> fields;
        // По умолчанию показываем
        public boolean showContract = true;
    }
}
