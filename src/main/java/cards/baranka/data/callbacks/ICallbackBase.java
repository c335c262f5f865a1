/*
 * Shared failure half of the request callbacks; each sub-interface adds its own success method.
 */
package cards.baranka.data.callbacks;

/**
 * Common failure paths: fail gets the server's error text (or a fixed text), error gets the
 * transport or parsing failure.
 */
public interface ICallbackBase {
    void fail(String error);

    void error(Throwable t);
}
