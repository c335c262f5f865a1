/*
 * Fills list rows from ClientPark items in the same way as the country list. getView inflates
 * park_item when no recycled row is given, caches its name TextView in a ViewHolder kept as the
 * row's tag, and sets that TextView from the park's name field. onClick maps a clicked view's
 * Integer tag back to an item through getItem.
 */
package cards.baranka.presentation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cards.baranka.R;
import cards.baranka.data.dataModels.ClientPark;

import java.util.List;

public class ChooseParkAdapter extends ArrayAdapter<ClientPark> implements View.OnClickListener{

    private List<ClientPark> dataSet;
    Context mContext;

    private int lastPosition = -1;

    // View lookup cache
    private static class ViewHolder {
        TextView parkName;
    }

    public ChooseParkAdapter(List<ClientPark> data, Context context) {
        super(context, R.layout.park_item, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        if(!v.isEnabled()){
            return;
        }


        // The cast requires the clicked view's tag to be an Integer position.
        int position=(Integer) v.getTag();
        ClientPark clientPark = getItem(position);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Получаем элемент для этой позиции
        ClientPark dataModel = getItem(position);

        // Проверим, используется ли существующий вид (recycled view), если нет - надуваем новый
        final ViewHolder viewHolder;
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.park_item, parent, false);

            // Lookup view for data population
            viewHolder.parkName = (TextView) convertView.findViewById(R.id.park_name);

            // Storing the holder as the tag is what lets the else branch recover it on recycled
            // rows.
            convertView.setTag(viewHolder);
        } else {
            // Иначе recycle - используем повторно существующий вид
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // This is reset on every bind so a reused row shows this park and not the previous one.
        viewHolder.parkName.setText(dataModel.name);


        // Возвращаем заполненный экземпляр представления
        return convertView;
    }



}
