/*
 * Adapts a list of ResultContent to a ListView, one row per entry. The list is kept by reference,
 * so a caller that changes it later must have the view refreshed. getView reuses a recycled row
 * when the ListView offers one, and otherwise inflates a new row.
 */
package org.soldanex.memory.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.soldanex.memory.R;

/**
 * Shows each ResultContent as one row of three columns, from layout item_result.
 */
public class ResultListViewAdapter extends BaseAdapter {

    private List<ResultContent> contents;
    private Context mContext;

    public ResultListViewAdapter(List<ResultContent> contents, Context context) {
        this.contents = contents;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public Object getItem(int position) {
        return contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // without adding it; the ListView attaches it.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_result, parent, false);
        }
        // All three texts are set every time, because a recycled row still shows the previous
        // entry.
        ResultContent resultContent = contents.get(position);
        ((TextView) convertView.findViewById(R.id.tvItem)).setText(resultContent.getItem());
        ((TextView) convertView.findViewById(R.id.tvValueData)).setText(resultContent.getValueData());
        ((TextView) convertView.findViewById(R.id.tvDelta)).setText(resultContent.getDelta());
        return convertView;
    }
}
