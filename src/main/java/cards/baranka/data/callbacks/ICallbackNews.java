/*
 * Combines the news-array success with ICallbackBase's fail and error paths.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseNews;

/**
 * Receives the news items as an array.
 */
public interface ICallbackNews extends ICallbackBase {
    void Success(ApiResponseNews.ResponseNews[] news);
}
