/*
 * Models transaction history as an array in which every field, including amount and date, stays a
 * string.
 */
package cards.baranka.data.dataModels;

public class ApiResponseTransactions extends ApiResponse {
    public ClientTransaction[] response;

    public class ClientTransaction {
        public String amount;
        public String date;
        public String providerName;
        public String providerId;
        public String comment;
    }
}
