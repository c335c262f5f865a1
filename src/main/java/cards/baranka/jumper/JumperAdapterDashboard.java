/*
 * Same taxi list adapter as the base, except that rows are inflated from the dashboard variant of
 * the item layout.
 */
package cards.baranka.jumper;

import cards.baranka.R;

public class JumperAdapterDashboard extends JumperAdapterMain {


    public JumperAdapterDashboard(SwitchClickListener switchClickListener) {
        super(switchClickListener);
    }

    @Override
    int getItemLayout() {
        return R.layout.item_taxi_dashboard;
    }


}
