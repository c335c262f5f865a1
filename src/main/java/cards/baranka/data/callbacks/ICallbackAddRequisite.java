/*
 * Adds a bare success to ICallbackBase's two failure paths.
 */
package cards.baranka.data.callbacks;

/**
 * Success carries no data; used for requisite and contract changes.
 */
public interface ICallbackAddRequisite extends ICallbackBase {
    void success();
}
