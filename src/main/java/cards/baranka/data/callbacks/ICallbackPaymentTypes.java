/*
 * Receives the list of payment types once a payment-types request succeeds.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;

import java.util.List;

public interface ICallbackPaymentTypes extends ICallbackBase{
    void Success(List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes);
}
