/*
 * ArrayAdapter that shows history or bookmark entries as rows of title and URL, reading them from
 * the list given to the constructor.
 */
package com.zalvitia.fgma;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<HisBkBase> {
    private final Context context;
    private List<HisBkBase> values;

    public HistoryAdapter(Context context, List<HisBkBase> values) {
        super(context, R.layout.historyitem, values);
        this.context = context;
        this.values = values;
    }

    /**
     * Inflates a new historyitem row on each call and fills its title and URL from the entry at
     * that position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.historyitem, parent, false);
        TextView titleView = (TextView) rowView.findViewById(R.id.title);
        TextView urlView = (TextView) rowView.findViewById(R.id.url);
        titleView.setText(values.get(position).getTitle());
        urlView.setText(values.get(position).getUrl());
        return rowView;
    }

    /**
     * Both removals edit the stored list directly and do not call notifyDataSetChanged themselves.
     */
    @Override
    public void remove(HisBkBase object) {
        values.remove(object);
    }

    public void removeAll() {
        values.clear();
    }
}
