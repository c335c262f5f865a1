/*
 * Receives the list of providers once a providers request succeeds, extending the base callback.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetProviders;

import java.util.List;

public interface ICallbackProviders extends ICallbackBase{
    void Success(List<ApiResponseGetProviders.Provider> providers);
}
