/*
 * Wraps a ticket reply whose payload is kept untyped; ResponseTicket declares a messageId field.
 */
package cards.baranka.data.dataModels;

import android.util.Log;

public class ApiResponseTicket extends ApiResponse {
    private Object response;
    public int getMessageId(){
        Log.d("TASTYTESTY", response.getClass().toString());
        return 0;
    }

    public class ResponseTicket{
        public int messageId;
    }
}
