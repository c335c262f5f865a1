/*
 * Models the payment-types reply; each type stores its field definitions as JSON text that is
 * parsed on demand.
 */
package cards.baranka.data.dataModels;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ApiResponseGetPaymentTypes extends ApiResponse {
    public List<PaymentType> response;

    public class PaymentType {
        public String bPaymentTypeId;
        public String paymentTypeName;
        public String paymentTypeFields;

        /**
         * The text is parsed again on every call and a new array is returned. Malformed JSON
         * prints a stack trace and yields an empty array, so callers never see the exception.
         */
        public JSONArray getFields(){
            JSONArray result = new JSONArray();

            try {
                result = new JSONArray(paymentTypeFields);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
