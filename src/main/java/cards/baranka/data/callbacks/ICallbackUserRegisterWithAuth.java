package cards.baranka.data.callbacks;

/**
 * Reports registration with auth, either flagging that registration fields are needed or reporting
 * a code and message.
 */
public interface ICallbackUserRegisterWithAuth extends ICallbackBase {
    void Success(boolean needRegFields);

    void error(String code, String message);
}
