/*
 * Models the registration-fields reply: a list of form fields plus an auto-registration flag.
 * Field is static so other replies can reuse it.
 */
package cards.baranka.data.dataModels;

import java.util.List;

public class ApiResponseGetRegistrationFields extends ApiResponse {
    public Response response;

    public class Response {
        public List<Field> fields;
        public int driverAutoRegistration;

        public boolean isAutoRegistration() {
            // Any non-zero value enables auto-registration, so 2 gives true and 0 gives false.
            return this.driverAutoRegistration != 0;
        }
    }

    public static class Field{
        public String id;
        public String title;
        public String type;
        /**
         * These defaults apply when a field definition omits the key: an empty placeholder,
         * visible, optional, and not submitted on change.
         */
        public String placeholder = "";
        public String value;
        public boolean submitOnChange = false;
        public boolean visible = true;
        public boolean required = false;
        public String[] values;

    }

}
