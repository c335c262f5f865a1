/*
 * Extends CreateRequisiteScreen in two ways. show() lets the parent build the form, then picks the
 * first payment type when the view exists and the list has at least one entry.
 * onRequisiteCreated() ends the linked RequisitesScreenNew's current refresh and starts a new one.
 * setRequisiteScreen must be called before a requisite is created for that refresh to happen.
 */
package cards.baranka.presentation.screens;

import java.util.List;

import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;

/**
 * The create form of the requisites screen (RequisitesScreenNew): CreateRequisiteScreen's form,
 * refreshing the new list after a requisite is added, as EditRequisiteScreenNew does after an edit.
 */
public class CreateRequisiteScreenNew extends CreateRequisiteScreen {
    /**
     * Stays null until setRequisiteScreen is called; while it is null, onRequisiteCreated does
     * nothing.
     */
    private RequisitesScreenNew requisitesScreenNew;

    public void setRequisiteScreen(RequisitesScreenNew screen) {
        requisitesScreenNew = screen;
    }

    /**
     * RequisitesScreenNew hands the types over after pushing the form, as it does to
     * EditRequisiteScreenNew, so the first type is chosen here once the form is up.
     */
    @Override
    public void show(List<ApiResponseGetPaymentTypes.PaymentType> paymentTypes) {
        super.show(paymentTypes);
        // Both checks are needed: without a view there is no form to select in, and get(0) would
        // throw on an empty list. For example, [] or null leaves the parent's form as it is.
        if (getView() != null && paymentTypes != null && !paymentTypes.isEmpty())
            selectPaymentType(paymentTypes.get(0).bPaymentTypeId);
    }

    @Override
    protected void onRequisiteCreated() {
        if (requisitesScreenNew != null) {
            // The running refresh is completed first, so autoRefresh(true) can start a new one
            // that loads the list with the new requisite.
            requisitesScreenNew.mPtrFrameLayout.refreshComplete();
            requisitesScreenNew.mPtrFrameLayout.autoRefresh(true);
        }
    }
}
