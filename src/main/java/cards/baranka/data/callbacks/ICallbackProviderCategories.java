/*
 * Receives the list of provider categories once a categories request succeeds, extending the base
 * callback.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetProviderCategories;

import java.util.List;

public interface ICallbackProviderCategories extends ICallbackBase{
    void Success(List<ApiResponseGetProviderCategories.ProviderCategory> categories);
}
