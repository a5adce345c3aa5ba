/*
 * Binds AudioItem objects to list rows. getView reuses a recycled row or inflates audio_row, then
 * writes the item's title and description into the row's two text views.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A playlist's tracks as rows of title and description (layout audio_row).
 */
final class AudioItemAdapter extends ArrayAdapter<AudioItem> {

    AudioItemAdapter(Context context) {
        super(context, R.layout.audio_row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView avoids inflating a layout per row. Both texts are set every time, so
        // a recycled row never keeps the previous item's text.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.audio_row, parent, false);
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(R.id.title)).setText(item.title);
        ((TextView) row.findViewById(R.id.description)).setText(item.description);
        return row;
    }
}
