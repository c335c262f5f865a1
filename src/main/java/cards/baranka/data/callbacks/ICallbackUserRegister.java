package cards.baranka.data.callbacks;

/**
 * Signals a completed registration with no payload, extending the base callback.
 */
public interface ICallbackUserRegister extends ICallbackBase {
    void Success();
}
