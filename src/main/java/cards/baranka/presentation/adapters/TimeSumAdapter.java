/*
 * Lists time and sum pairs from MainScreen.TimeSumData. It inflates time_sum_element for new rows
 * and caches its two TextViews in a ViewHolder kept as the row tag. Each bind writes the time and
 * sum strings and colours the sum by its first character, so the sign in the text picks green or
 * red. onClick returns early for disabled views and does nothing else.
 */
package cards.baranka.presentation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cards.baranka.R;
import cards.baranka.presentation.screens.main.MainScreen;

import java.util.List;

public class TimeSumAdapter extends ArrayAdapter<MainScreen.TimeSumData> implements View.OnClickListener {

    private List<MainScreen.TimeSumData> dataSet;
    Context mContext;
    
    private int lastPosition = -1;

    // View lookup cache
    private static class ViewHolder {
        TextView time;
        TextView sum;
    }

    public TimeSumAdapter(List<MainScreen.TimeSumData> data, Context context) {
        super(context, R.layout.time_sum_element, data);
        this.dataSet = data;
        // Kept so getView can resolve colour resources.
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        if(!v.isEnabled()){
            return;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Получаем элемент для этой позиции
        MainScreen.TimeSumData dataModel = getItem(position);

        // Проверим, используется ли существующий вид (recycled view), если нет - надуваем новый
        final ViewHolder viewHolder;
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.time_sum_element, parent, false);

            // Lookup view for data population
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.sum = (TextView) convertView.findViewById(R.id.sum);

            // Lets recycled rows reach both TextViews through the tag without findViewById.
            convertView.setTag(viewHolder);
        } else {
            // Иначе recycle - используем повторно существующий вид
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Both texts are rewritten on every bind because recycled rows still hold the previous
        // values.
        viewHolder.time.setText(dataModel.getTime());
        viewHolder.sum.setText(dataModel.getSum());

        // A sum starting with '+', such as "+150", is green, and any other first character, as in
        // "-80", gives red. The sum must be non-empty, since charAt(0) on an empty string throws.
        viewHolder.sum.setTextColor(mContext.getResources().getColor(
                dataModel.getSum().charAt(0) == '+'? R.color.entrySumColorGreen: R.color.entrySumColorRed
        ));

        // Возвращаем заполненный экземпляр представления
        return convertView;
    }



}
