/*
 * Keeps page bitmaps in order and shows each in an ImageView inflated from item_manual_image,
 * reusing recycled views. addImage does not notify, so callers can add several pages and refresh
 * once, while clear notifies right away.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * The pages of the manual screen, one image per row.
 */
public class ManualImageAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Holds references to the page bitmaps until clear drops them.
     */
    private final List<Bitmap> images = new ArrayList<>();

    public ManualImageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends a page (callers refresh the list with notifyDataSetChanged).
     * @param image Page image
     */
    public void addImage(Bitmap image) {
        images.add(image);
    }

    /**
     * Removes every page.
     */
    public void clear() {
        images.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        // There is no range check here, so a position out of range throws from the list.
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view gets the bitmap of the new position on every call.
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = (ImageView) LayoutInflater.from(context).inflate(R.layout.item_manual_image, parent, false);
        }
        view.setImageBitmap(images.get(position));
        return view;
    }
}
