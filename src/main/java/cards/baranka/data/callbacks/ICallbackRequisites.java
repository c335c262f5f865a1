/*
 * Receives the driver's requisites list once a requisites request succeeds, extending the base
 * callback.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetRequisites;

import java.util.List;

public interface ICallbackRequisites extends ICallbackBase{
    void Success(List<ApiResponseGetRequisites.Requisites> requisites);
}
