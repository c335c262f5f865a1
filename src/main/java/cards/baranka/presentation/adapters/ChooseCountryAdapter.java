/*
 * Fills list rows from a list of Country items. getView inflates country_item only when no
 * recycled row is given, caches its three child views in a ViewHolder stored as the row's tag, and
 * then writes the country's name, phone prefix and icon into them. The list given to the
 * constructor is handed to ArrayAdapter, and getItem reads from it by position. onClick turns a
 * clicked view's Integer tag back into a position and looks up that item.
 */
package cards.baranka.presentation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cards.baranka.R;
import cards.baranka.data.dataModels.Country;

import java.util.List;

public class ChooseCountryAdapter extends ArrayAdapter<Country> implements View.OnClickListener {

    /**
     * Same list reference that is passed to super, which is where getItem reads from.
     */
    private List<Country> dataSet;
    Context mContext;
    
    private int lastPosition = -1;

    // View lookup cache
    private static class ViewHolder {
        /**
         * Filled once per inflated row so later binds can skip findViewById.
         */
        TextView countryName;
        TextView countryCode;
        ImageView countryIcon;
    }

    public ChooseCountryAdapter(List<Country> data, Context context) {
        super(context, R.layout.country_item, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // Disabled views are ignored before their tag is read.
        if(!v.isEnabled()){
            return;
        }


        // The clicked view must carry an Integer position tag, or the cast fails.
        int position=(Integer) v.getTag();
        Country country = getItem(position);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Получаем элемент для этой позиции
        Country dataModel = getItem(position);

        // Проверим, используется ли существующий вид (recycled view), если нет - надуваем новый
        final ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so a new one is inflated; otherwise
        // the holder saved as its tag is reused.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Passing parent with attachToRoot false resolves the row's layout params against the
            // list but leaves attaching the row to the list.
            convertView = inflater.inflate(R.layout.country_item, parent, false);

            // Lookup view for data population
            viewHolder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            viewHolder.countryCode = (TextView) convertView.findViewById(R.id.country_code);
            viewHolder.countryIcon  = (ImageView) convertView.findViewById(R.id.country_icon);

            convertView.setTag(viewHolder);
        } else {
            // Иначе recycle - используем повторно существующий вид
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // All three views are set on every bind, because a recycled row still shows the previous
        // item's values.
        viewHolder.countryName.setText(dataModel.getCountryName());
        viewHolder.countryCode.setText(dataModel.getPhonePrefix());
        viewHolder.countryIcon.setImageResource(dataModel.getIconResource());


        // Возвращаем заполненный экземпляр представления
        return convertView;
    }



}
