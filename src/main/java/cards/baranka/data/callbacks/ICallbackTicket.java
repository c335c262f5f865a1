/*
 * The created id arrives as an int under the name messageId.
 */
package cards.baranka.data.callbacks;

/**
 * Success gets the id of the created ticket.
 */
public interface ICallbackTicket extends ICallbackBase {
    void Success(int messageId);
}
