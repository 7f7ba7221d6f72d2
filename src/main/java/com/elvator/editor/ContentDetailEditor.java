/*
 * Opens a read-only text screen through open or show, which pass the text and the title as extras.
 * onCreate builds the entry text from them before the base speaks it, then shows both and binds
 * the tap and the left swipe.
 */
package com.elvator.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elvator.common.MessageHelper;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.rmbread.R;

/**
 * Shows a long text, such as a recognition result or a help topic, and speaks it; a tap speaks it
 * again and a left swipe leaves. The text can be selected and copied.
 */
public class ContentDetailEditor extends TouchFormActivity {
    private String text;

    /**
     * The title, if not empty, is spoken and shown before the text.
     */
    public static void open(Context context, String text, String title) {
        Intent intent = new Intent(context, ContentDetailEditor.class)
                .putExtra("text", text)
                .putExtra("title", title);
        // Starting an activity from a context that is not an activity, such as a service, requires
        // a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The same as open.
     */
    public static void show(Context context, String text, String title) {
        open(context, text, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        text = getIntent().getStringExtra("text");
        String title = getIntent().getStringExtra("title");
        // Must come before super.onCreate, which speaks it. A title of Help and a text of Hi give
        // Help，Hi, and a null or empty title gives Hi alone.
        mEnterString = title == null || title.isEmpty() ? text : title + "，" + text;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_detail);
        TextView titleView = findViewById(R.id.detail_title);
        titleView.setText(title);
        ((TextView) findViewById(R.id.detail_text)).setText(text);
        GestureHandler gestures = new GestureHandler(this, findViewById(R.id.detail_layout));
        // A tap repeats only the text, not the title.
        gestures.register(20, (event, info) -> MessageHelper.getInstance().speak(text));
        gestures.register(3, (event, info) -> onBackPressed());
    }
}
