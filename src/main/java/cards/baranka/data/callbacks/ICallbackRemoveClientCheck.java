/*
 * Adds a bare success to ICallbackBase's fail and error paths.
 */
package cards.baranka.data.callbacks;

/**
 * Success carries no data and only signals that the check was removed.
 */
public interface ICallbackRemoveClientCheck extends ICallbackBase {
    void Success();
}
