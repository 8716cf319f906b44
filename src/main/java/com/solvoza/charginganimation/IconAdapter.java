/*
 * Supplies grid cells that each show one AnimationItem's image, loaded with Glide from the item's
 * URL. getView inflates a cell only when no recycled view is passed in, and caches its ImageView
 * in a ViewHolder stored as the view's tag. Scrolling therefore reuses cells, and only the image
 * load repeats per position.
 */
package com.solvoza.charginganimation;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class IconAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<AnimationItem> items;
    private PorterDuffColorFilter colorFilter;

    public IconAdapter(Context c, ArrayList<AnimationItem> items) {
        context = c;
        this.items = items;
        int color = c.getResources().getColor(R.color.colorPrimary);
        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The position doubles as the id, so an id follows the slot rather than the item.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.gridview_icon_item, null);
            holder = new ViewHolder();

            holder.icon = (ImageView) convertView
                    .findViewById(R.id.icon_item);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for both new and recycled cells, so a reused cell gets the image for its new
        // position.
        Glide.with(context).load(items.get(position).getUrl()).into(holder.icon);

        return convertView;
    }

    /**
     * Kept in the cell's tag so recycled cells skip the findViewById lookup.
     */
    static class ViewHolder {
        ImageView icon;
    }

}
