/*
 * Combines a two-value success, the field list plus the auto-registration flag, with
 * ICallbackBase's fail and error paths.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields;

import java.util.List;

/**
 * Receives the registration fields and whether auto-registration applies.
 */
public interface ICallbackRegistrationFields extends ICallbackBase {
    void Success(List<ApiResponseGetRegistrationFields.Field> fields, boolean autoRegistration);
}
