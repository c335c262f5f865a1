/*
 * Callback the taxi adapter calls with a row's model when that row's checkbox is clicked.
 */
package cards.baranka.jumper;

public interface SwitchClickListener {
    void onSwitched(JumperTaxiModel model);
}
