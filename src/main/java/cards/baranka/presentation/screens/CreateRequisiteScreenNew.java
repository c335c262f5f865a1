package cards.baranka.presentation.screens;

/**
 * The create form of the requisites screen (RequisitesScreenNew): CreateRequisiteScreen's form,
 * refreshing the new list after a requisite is added, as EditRequisiteScreenNew does after an edit.
 */
public class CreateRequisiteScreenNew extends CreateRequisiteScreen {
    private RequisitesScreenNew requisitesScreenNew;

    public void setRequisiteScreen(RequisitesScreenNew screen) {
        requisitesScreenNew = screen;
    }

    @Override
    protected void onRequisiteCreated() {
        if (requisitesScreenNew != null) {
            requisitesScreenNew.mPtrFrameLayout.refreshComplete();
            requisitesScreenNew.mPtrFrameLayout.autoRefresh(true);
        }
    }
}
