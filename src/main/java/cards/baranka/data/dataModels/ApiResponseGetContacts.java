/*
 * Wraps the contacts reply and turns escaped line breaks in the text fields into real newlines
 * before display.
 */
package cards.baranka.data.dataModels;

public class ApiResponseGetContacts extends ApiResponse{
    private CustomerContacts response;

    public ApiResponseGetContacts.CustomerContacts getContacts() { return response;}

    public static class CustomerContacts{
        public String id;
        public String name;
        public String phone;
        public String email;
        public String company;
        public String address;

        /**
         * Turns the four-character sequence backslash-r-backslash-n into a real newline; id is
         * left alone, and every other field must be non-null or this throws.
         */
        public void clearValues(){
            name = name.replace("\\r\\n", "\n");
            phone = phone.replace("\\r\\n", "\n");
            email = email.replace("\\r\\n", "\n");
            address = address.replace("\\r\\n", "\n");
            company = company.replace("\\r\\n", "\n");
        }
    }
}
