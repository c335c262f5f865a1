package cards.baranka.data.dataModels;

import java.util.List;

public class ApiResponseContractData extends ApiResponse {
    public Response response;

    /**
     * Non-static inner class, so building one needs an enclosing ApiResponseContractData.
     */
    public class Response {
        public String introText;
        public List<ApiResponseGetRegistrationFields.Field> fields;
        // По умолчанию показываем
        public boolean showContract = true;
    }
}
