/*
 * JumperPresenter uses it for allowBJumper, where Success unlocks the online switch.
 */
package cards.baranka.data.callbacks;

/**
 * Success carries no data and only signals that the request was accepted.
 */
public interface ICallbackCreateFillTicket extends ICallbackBase {
    void Success();
}
