/*
 * Shows payment types in a list and marks the one whose id equals the chosenId given at
 * construction. getView inflates requisites_payment_system_item for new rows, caches the name and
 * marker TextViews in a ViewHolder kept as the row tag, sets the name, and then toggles the
 * marker's visibility. chosenId is set only in the constructor, so the marked row stays the same
 * for the adapter's lifetime.
 */
package cards.baranka.presentation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cards.baranka.R;
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;

import java.util.List;

public class PaymentTypeAdapter extends ArrayAdapter<ApiResponseGetPaymentTypes.PaymentType> implements View.OnClickListener {

    private List<ApiResponseGetPaymentTypes.PaymentType> dataSet;
    Context mContext;

    /**
     * Compared with each row's bPaymentTypeId. It must be non-null, since equals is called on it.
     */
    private String chosenId;

    private int lastPosition = -1;

    // View lookup cache
    private static class ViewHolder {
        TextView paymentTypeName;
        TextView isChosen;
    }

    public PaymentTypeAdapter(List<ApiResponseGetPaymentTypes.PaymentType> data, Context context, String chosenId) {
        super(context, R.layout.park_item, data);
        this.dataSet = data;
        this.mContext=context;
        this.chosenId = chosenId;

    }

    @Override
    public void onClick(View v) {

        if(!v.isEnabled()){
            return;
        }


        // The clicked view's tag must be an Integer position for this cast.
        int position=(Integer) v.getTag();
        ApiResponseGetPaymentTypes.PaymentType paymentType = getItem(position);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Получаем элемент для этой позиции
        ApiResponseGetPaymentTypes.PaymentType dataModel = getItem(position);

        // Проверим, используется ли существующий вид (recycled view), если нет - надуваем новый
        final ViewHolder viewHolder;
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.requisites_payment_system_item, parent, false);

            // Lookup view for data population
            viewHolder.paymentTypeName = (TextView) convertView.findViewById(R.id.payment_system_name);
            viewHolder.isChosen = (TextView) convertView.findViewById(R.id.payment_system_is_chosen);

            // Saved so the else branch can reuse both cached views on recycled rows.
            convertView.setTag(viewHolder);
        } else {
            // Иначе recycle - используем повторно существующий вид
            viewHolder = (ViewHolder) convertView.getTag();
        }


        viewHolder.paymentTypeName.setText(dataModel.paymentTypeName);

        // Example: with chosenId "7", the row whose bPaymentTypeId is "7" shows the marker and
        // every other row hides it.
        if(chosenId.equals(dataModel.bPaymentTypeId)){
            viewHolder.isChosen.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether chosen
            // or not. This branch also clears a marker left on a recycled row.
            viewHolder.isChosen.setVisibility(View.INVISIBLE);
        }



        // Возвращаем заполненный экземпляр представления
        return convertView;
    }



}
