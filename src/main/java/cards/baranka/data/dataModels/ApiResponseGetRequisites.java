/*
 * Models the driver's saved requisites: account number, payment type, extra values keyed by name,
 * default and removed flags, and per-type column descriptors.
 */
package cards.baranka.data.dataModels;

import java.util.HashMap;
import java.util.List;

public class ApiResponseGetRequisites extends ApiResponse{
    public List<Requisites> response;

    /**
     * Differs from ApiResponseGetPaymentTypes.PaymentType; it describes a single column with its
     * Russian and internal names.
     */
    public class PaymentType {
        public String nameRu;
        public String name;
        public String column;
    }

    public class Requisites {
        public String id;
        public String bDriverId;
        public int bPaymentTypeId;
        public String paymentTypeName;
        public String accountNumber;
        public HashMap<String, String> additional;

        /**
         * Both flags arrive as ints, not booleans.
         */
        public int isDefault;
        public int removed;
        public List<PaymentType> paymentTypeFields;

        public Requisites(){

        }
    }
}
