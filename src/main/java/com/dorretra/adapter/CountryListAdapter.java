/*
 * Shows a list of SortableItem entries as white text rows, one label per row. Row views are
 * recycled through the ViewHolder stored in each view's tag.
 */
package com.dorretra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorretra.R;
import com.dorretra.model.SortableItem;

import java.util.List;

public class CountryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<SortableItem> items;

    public CountryListAdapter(Context context, List<SortableItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    // Row View Holder Class
    public class ViewHolder {
        public TextView title;
    }

    @Override
    public int getCount() {
        // items must not be null; the count and lookups use it directly.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // The convertView is the current row instance
        if (convertView == null) {
            // A row is inflated only when there is no view to reuse. A recycled row gets its
            // holder back from the tag.
            convertView = inflater.inflate(R.layout.country_list_row, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        holder.title.setText(items.get(position).getLabel());
        // The label text and color are set on every bind, so a recycled row never shows an old
        // label.
        holder.title.setTextColor(Color.WHITE);
        return convertView;
    }
}
