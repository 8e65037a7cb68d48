/*
 * Keeps an ordered list of label and id items and draws each one as a CheckedTextView. Screens add
 * items and then change their state by id. setItemEnabled and setItemSelected look the item up and
 * notify only when the value actually changes, while clearItems and addItem never notify.
 * getItemId returns the item's own id rather than its position, and isEnabled makes disabled rows
 * unclickable.
 */
package com.tallazo.security.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * The option menu of a screen's title bar: items with a label and the id that the screen's
 * click handler receives; an item can be disabled (not clickable, dimmed) or selected (checked).
 */
public class OptionMenuAdapter extends BaseAdapter {
    /**
     * The label and id are fixed, while the enabled and selected flags change through the
     * adapter's setters.
     */
    private static class Item {
        final int textRes;
        final long id;
        boolean enabled = true;
        boolean selected = false;

        Item(int textRes, long id) {
            this.textRes = textRes;
            this.id = id;
        }
    }

    private final Context context;
    private final List<Item> items = new ArrayList<>();

    public OptionMenuAdapter(Context context) {
        this.context = context;
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * @param textRes Label resource
     * @param id      Id returned by getItemId (and given to the click listener)
     */
    public void addItem(int textRes, long id) {
        items.add(new Item(textRes, id));
    }

    /**
     * Returns the first item with the id; if several items share an id, only the first can be
     * changed by id. Returns null for an unknown id.
     */
    private Item findItem(long id) {
        for (Item item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    public void setItemEnabled(long id, boolean enabled) {
        Item item = findItem(id);
        // An unknown id is ignored, and setting the value it already has avoids a redraw.
        if (item != null && item.enabled != enabled) {
            item.enabled = enabled;
            notifyDataSetChanged();
        }
    }

    public void setItemSelected(long id, boolean selected) {
        Item item = findItem(id);
        if (item != null && item.selected != selected) {
            item.selected = selected;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // For example, with items added with ids 10 and 20, position 1 gives 20.
        return items.get(position).id;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row before treating it as
        // clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) convertView;
        if (view == null) {
            view = (CheckedTextView) LayoutInflater.from(context).inflate(R.layout.item_option_menu, parent, false);
        }
        Item item = items.get(position);
        view.setText(item.textRes);
        view.setEnabled(item.enabled);
        view.setAlpha(item.enabled ? 1f : 0.4f);
        // Passing 0 removes the check mark drawable, so unselected rows show no box at all.
        view.setCheckMarkDrawable(item.selected ? android.R.drawable.checkbox_on_background : 0);
        view.setChecked(item.selected);
        return view;
    }
}
