/*
 * Adds a bare success to ICallbackBase's fail and error paths.
 */
package cards.baranka.data.callbacks;

/**
 * Success carries no data and only signals that the fields were accepted.
 */
public interface ICallbackValidateRegistration extends ICallbackBase {
    void Success();
}
