/*
 * Note the lowercase success, unlike the Success of most callbacks.
 */
package cards.baranka.data.callbacks;

/**
 * success gets the contacts page link as a plain string.
 */
public interface ICallbackGetContactsUrl extends ICallbackBase {
    void success(String url);
}
