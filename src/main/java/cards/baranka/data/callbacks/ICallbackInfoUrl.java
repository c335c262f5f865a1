/*
 * Combines the URL success with ICallbackBase's fail and error paths.
 */
package cards.baranka.data.callbacks;

/**
 * Success gets the information page link as a plain string.
 */
public interface ICallbackInfoUrl extends ICallbackBase {
    void Success(String url);
}
