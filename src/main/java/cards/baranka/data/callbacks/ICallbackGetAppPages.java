/*
 * Combines the pages success with ICallbackBase's fail and error paths for one request.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetAppPages;

/**
 * Receives the app pages with their URLs.
 */
public interface ICallbackGetAppPages extends ICallbackBase {
    void Success(ApiResponseGetAppPages.Pages pages);
}
