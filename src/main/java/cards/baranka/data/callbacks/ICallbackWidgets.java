/*
 * Combines the widgets success with ICallbackBase's fail and error paths for one request.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseWidgets;

/**
 * Receives the start-screen widgets.
 */
public interface ICallbackWidgets extends ICallbackBase {
    void Success(ApiResponseWidgets.Widgets widgets);
}
