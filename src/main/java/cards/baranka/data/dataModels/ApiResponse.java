/*
 * Base envelope each reply type extends with its own response field; result stays raw text that
 * getResult turns into a flag.
 */
package cards.baranka.data.dataModels;

/**
 * The envelope every reply shares: result is the string "true" on success, error the server's text.
 */
public class ApiResponse {
    /**
     * True only for the exact string "true"; null or "TRUE" both give false.
     */
    public boolean getResult(){ return this.result != null && this.result.equals("true"); }
    public String result;

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    /**
     * Package-private; code in other packages, such as the Kotlin deserializers, sets it through
     * setError.
     */
    String error;

    public ApiResponse(){
    }
}
