/*
 * Renders each Alarm as one row with a sentence built from its flag and level, plus a delete icon.
 * Deleting calls Alarm.delete, removes the item from the backing list this adapter shares with its
 * caller, and refreshes the view.
 */
package com.solvoza.charginganimation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AlarmListAdapter extends ArrayAdapter<Alarm> {
    private String notifyText = "Notify me on battery level";
    /**
     * The same list handed to super, so removing an item from it changes what the adapter shows.
     */
    ArrayList<Alarm> items;
    public AlarmListAdapter(Context context, ArrayList<Alarm> items) {

        super(context, R.layout.alarm_item, items);
        this.items = items;
    }
    private static class ViewHolder {
        TextView titleView;
        ImageView deleteButton;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Alarm alarm = getItem(position);
        ViewHolder viewHolder;
        // Rows are recycled: a view is inflated, and its children are cached in a ViewHolder tag,
        // only when convertView is null; otherwise the cached holder is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.alarm_item, parent, false);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.txtAlarmTitle);
            viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.imgDeleteAlarm);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Rebuilt from scratch on every call. For example, flag "Y" with level 20 gives "Notify me
        // on battery level below 20".
        notifyText = "Notify me on battery level";
        // flag "Y" marks an alarm for a level below the threshold
        notifyText += alarm.getFlag().equalsIgnoreCase("Y")? " below " : " above ";
        notifyText += alarm.getLevel();
        viewHolder.titleView.setText(notifyText);
        notifyText = "";
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alarm.delete(alarm.getId());
                if(items.size() > 0 && items.get(position) != null){
                    items.remove(position);
                }
                AlarmListAdapter.this.notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
