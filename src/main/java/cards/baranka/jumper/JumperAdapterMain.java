/*
 * Binds the shared taxi list to rows, leaving only the row layout to subclasses through
 * getItemLayout. The list comes from the JumperDataHolder singleton, and update refills that list
 * in place and then redraws. Clicks on a row's checkbox are passed to the SwitchClickListener
 * along with the row's current model; the adapter does not change the status itself.
 */
package cards.baranka.jumper;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import cards.baranka.R;

import java.util.List;

public abstract  class JumperAdapterMain extends RecyclerView.Adapter<JumperAdapterMain.MyViewHolder> {

    abstract int getItemLayout();

    private List<JumperTaxiModel> mDataset = JumperDataHolder.Companion.getInstance().getAllData();
    private SwitchClickListener switchClickListener;

    public JumperAdapterMain(SwitchClickListener switchClickListener) {
        this.switchClickListener = switchClickListener;

    }

    /**
     * Replaces the contents in place instead of swapping the reference, so the list object taken
     * at construction stays the one being shown.
     */
    public void update(List<JumperTaxiModel> newData) {
        mDataset.clear();
        mDataset.addAll(newData);
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final JumperTaxiModel item = mDataset.get(position);
        holder.taxiName.setText(item.taxiName);
        holder.iconTaxi.setImageResource(item.taxiIcon);
        holder.taxiStatus.setText(item.taxiStatus.stringValue());
        holder.enabledCb.setChecked(item.taxiStatus.isEnabled());
        // Checkbox toggling is locked while the holder reports online; the switch below can lock
        // it further or recolor it.
        holder.enabledCb.setEnabled(!JumperDataHolder.Companion.getInstance().isOnline());
        // ERROR leaves the checkbox usable but tints it with a fixed color, while UNAVAILABLE
        // locks it whatever the online state.
        switch(item.taxiStatus) {
            case ERROR:
                CompoundButtonCompat.setButtonTintList(holder.enabledCb, ColorStateList.valueOf(Color.parseColor("#f2313e")));
                break;
            case UNAVAILABLE:
                holder.enabledCb.setEnabled(false);
                break;
        }

        holder.enabledCb.setOnClickListener((view) -> {
            // Looks up the item by the holder's current position at click time, since the position
            // captured at bind time can go stale after the list changes.
            switchClickListener.onSwitched(mDataset.get(holder.getAdapterPosition()));
        });

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView taxiStatus, taxiName;
        AppCompatCheckBox enabledCb;
        ImageView iconTaxi;

        MyViewHolder(View view) {
            super(view);
            taxiStatus = view.findViewById(R.id.taxiStatus);
            taxiName = view.findViewById(R.id.taxiName);
            enabledCb = view.findViewById(R.id.enabledCb);
            iconTaxi = view.findViewById(R.id.iconTaxi);
        }
    }
}
