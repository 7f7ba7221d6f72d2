/*
 * Shows a screen's ListItem rows through an inner adapter and keeps one selected position, which
 * the screen moves with its own input. Every change of selection or data goes through
 * notifyDataSetChanged, so getView redraws the highlight. setSelectedPosition is the one place
 * that scrolls to a row and speaks it. Gesture listeners are kept in gestureListeners whether or
 * not a recognizer exists, so turning gestures off and on again rebuilds the recognizer with the
 * same bindings.
 */
package com.elvator.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.gesture.GestureRecognizer;
import com.elvator.rmbread.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the app's list screens: rows of ListItems with their title, descriptions and icon.
 * The selected row is highlighted and spoken. Screens move the selection with their gestures and
 * keys, so the list takes no key focus; it recognises the gestures itself only while they are
 * enabled (setGestureEnabled).
 */
public class TouchListView extends ListView {
    private List<ListItem> items = new ArrayList<>();
    /**
     * -1 means no row is selected; any other value is an index into items.
     */
    private int selectedPosition = -1;
    private final SparseArray<GestureRecognizer.Listener> gestureListeners = new SparseArray<>();
    private GestureHandler gestures;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows whose item is not clickable are disabled, so the list delivers no clicks for
            // them.
            return items.get(position).isClickable();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Row views are recycled, so every field below is set on each call and no text, icon
            // or highlight of an earlier row stays behind.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            }
            ListItem item = items.get(position);
            setText(view.findViewById(R.id.item_title), item.getItem());
            setText(view.findViewById(R.id.item_description), item.getDescription());
            setText(view.findViewById(R.id.item_description2), item.getDescription2());
            ImageView icon = view.findViewById(R.id.item_icon);
            icon.setImageResource(item.getIconResourceId());
            // A resource id of 0 means no icon; the image is then hidden so it takes no room.
            icon.setVisibility(item.getIconResourceId() == 0 ? GONE : VISIBLE);
            view.setBackgroundResource(position == selectedPosition ? R.drawable.shape_view_2 : 0);
            return view;
        }
    };

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setAdapter(adapter);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null and empty text both hide the line, so rows without descriptions collapse to the
        // title alone.
        view.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * The list shown; it is the screen's own item list, which the screen fills and then redraws
     * with refresh.
     */
    public void setItems(List<ListItem> items) {
        this.items = items;
        refresh();
    }

    /**
     * Redraws the rows after the list changed; a selection past the end is dropped.
     */
    public void refresh() {
        if (selectedPosition >= items.size()) {
            selectedPosition = -1;
        }
        adapter.notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Selects the row, shows it and speaks it; -1 (or any position off the list) clears the
     * selection silently.
     */
    public void setSelectedPosition(int position) {
        // Any position off the list, including a stale one after the list shrank, becomes -1.
        selectedPosition = position >= 0 && position < items.size() ? position : -1;
        adapter.notifyDataSetChanged();
        if (selectedPosition != -1) {
            // setSelection scrolls the row into view; the highlight itself comes from getView.
            setSelection(selectedPosition);
            MessageHelper.getInstance().speak(items.get(selectedPosition).getSpeakString());
        }
    }

    /**
     * Moves the focus to the row, with the line-switch sound.
     */
    public void selectItem(int position) {
        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
        setSelectedPosition(position);
    }

    /**
     * Moves the selection one row on, wrapping at both ends; from no selection it goes to the
     * first row, or back to the last.
     */
    public void moveSelection(boolean forward) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        // With 3 rows, forward from -1 gives 0 and forward from 2 gives 3 % 3 = 0; backward from 0
        // or from -1 gives a negative position, which lands on 2.
        int position = selectedPosition + (forward ? 1 : -1);
        selectItem(position < 0 ? count - 1 : position % count);
    }

    public ListItem getSelectedListItem() {
        return selectedPosition == -1 ? null : items.get(selectedPosition);
    }

    /**
     * While enabled, the list recognises the app's gestures itself and hands them to the listeners
     * set for their ids; longPressTimeout is the time in ms a press is held to be a long press.
     * While disabled it is a plain list, driven from the screen's own gesture surface, and a click
     * on a row goes to its OnItemClickListener.
     */
    public void setGestureEnabled(boolean enabled, int longPressTimeout) {
        if (!enabled) {
            // Removing the recognizer and its touch listener lets the ListView's own touch
            // handling, scrolling and row clicks, work again.
            gestures = null;
            setOnTouchListener(null);
            return;
        }
        if (gestures == null) {
            // The recognizer installs itself as the list's touch listener and consumes every
            // touch, which is why row clicks reach the click listener only while gestures are off.
            gestures = new GestureHandler(getContext(), this);
            for (int i = 0; i < gestureListeners.size(); i++) {
                gestures.register(gestureListeners.keyAt(i), gestureListeners.valueAt(i));
            }
        }
        // Enabling always turns drags on, so explore and drag ids are reported.
        gestures.configure(true, longPressTimeout);
    }

    public void setGestureListener(int gesture, GestureRecognizer.Listener listener) {
        gestureListeners.put(gesture, listener);
        // Bindings made while gestures are off are kept and applied when a recognizer is next
        // created.
        if (gestures != null) {
            gestures.register(gesture, listener);
        }
    }

    /**
     * Scrolls the rows the way a finger moved from start to end.
     */
    public void slideTo(int start, int end) {
        // A finger moving up from 500 to 400 scrolls by 100, so the content follows the finger.
        scrollListBy(start - end);
    }
}
