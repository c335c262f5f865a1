/*
 * Handles the reply to the client-info request made for AuthorizeActivity. On success the info is
 * saved in UserInfo and MainActivity opens as a fresh task while the owner finishes. When the
 * client has autoCashbox enabled, that switch is held back until PermissionsPresenter runs its
 * completion lambda. A failed reply shows a long toast, and a thrown error shows the same toast
 * and also goes to BaseViewModelKt.handleError.
 */
package cards.baranka.presentation.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cards.baranka.R;
import cards.baranka.data.callbacks.ICallbackClientInfo;
import cards.baranka.data.dataModels.ApiResponseClientInfo;
import cards.baranka.data.local.UserInfo;
import cards.baranka.framework.arch.BaseViewModelKt;
import cards.baranka.permissions.PermissionsPresenter;

class AuthorizeClientInfoCallback implements ICallbackClientInfo {
    private final AuthorizeActivity owner;

    AuthorizeClientInfoCallback(AuthorizeActivity owner) {
        this.owner = owner;
    }

    @Override
    public void Success(ApiResponseClientInfo.ClientInfo clientInfo) {
        // Saved before either branch, so it is in place before MainActivity is started.
        UserInfo.INSTANCE.setClientInfo(clientInfo);

        // A null autoCashbox is treated the same as a disabled one, and the app goes straight to
        // MainActivity.
        if (clientInfo.autoCashbox != null && clientInfo.autoCashbox.enabled) {
            owner.disableBackPressed = true;
            ViewGroup v = (ViewGroup) owner.findViewById(R.id.root_holder_authorize);
            View mainView = owner.findViewById(R.id.root_authorize);
            // MainActivity opens only when the presenter calls this lambda. Its null return
            // carries no value.
            new PermissionsPresenter(v, mainView, owner, () -> {
                Intent intent = new Intent(owner.context, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the existing task, and finish() also
                // closes the owner, so back from MainActivity cannot return to authorization.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                owner.context.startActivity(intent);
                owner.finish();
                return null;
            });
        } else {
            Intent intent = new Intent(owner.context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            owner.context.startActivity(intent);
            owner.finish();
        }
    }

    @Override
    public void fail(String response) {
        // The response text is not shown. The user sees a generic message and stays on this
        // screen.
        Toast.makeText(
            owner,
            "Ошибка при получении данных",
            Toast.LENGTH_LONG
        ).show();
    }

    @Override
    public void error(Throwable t) {
        Toast.makeText(
            owner,
            "Ошибка при получении данных",
            Toast.LENGTH_LONG
        ).show();
        BaseViewModelKt.handleError(t);
    }
}
