/*
 * Taxi list adapter that inflates each row from the item_taxi layout; all binding is done in the
 * base adapter.
 */
package cards.baranka.jumper;

import cards.baranka.R;

public class JumperAdapter extends JumperAdapterMain {

    public JumperAdapter(SwitchClickListener switchClickListener) {
        super(switchClickListener);
    }

    @Override
    int getItemLayout() {
        return R.layout.item_taxi;
    }

}
