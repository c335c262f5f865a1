/*
 * A shared lambda object that does nothing when invoked.
 */
package cards.baranka.presentation.screens.taxi

internal object CameraAnimateNoOp : () -> Unit {

    override fun invoke() { }
}
