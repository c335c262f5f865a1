/*
 * Holds an untyped reply whose result arrives as text and whose error message can be read or
 * replaced.
 */
package cards.baranka.data.dataModels;

public class ApiResponse2 {
    public Object getResponse() {return response;}
    public Object response;

    /**
     * Only the exact string "true" counts, so null, "TRUE" or "1" all give false.
     */
    public boolean getResult(){ return this.result != null && this.result.equals("true"); }
    public String result;

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    String error;

    public ApiResponse2(){
    }
}
