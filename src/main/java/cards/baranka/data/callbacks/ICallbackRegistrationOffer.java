/*
 * Receives the offer URL string once a registration-offer request succeeds.
 */
package cards.baranka.data.callbacks;

public interface ICallbackRegistrationOffer extends ICallbackBase {
    void Success(String offerUrl);
}
