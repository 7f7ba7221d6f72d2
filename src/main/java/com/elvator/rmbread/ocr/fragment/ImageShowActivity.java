/*
 * Full-screen image viewer that accepts an image in one of three forms, chosen by an integer type.
 * launch decodes Base64 data itself and hands the bitmap over through the static pendingBitmap.
 * Addresses and file paths travel as an intent extra and are loaded with Picasso in onCreate. A
 * registered gesture leaves the screen.
 */
package com.elvator.rmbread.ocr.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.rmbread.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

@SuppressLint("NewApi")
public class ImageShowActivity extends ListTouchFormActivity {

    /**
     * Static hand-off between launch and onCreate; onCreate shows it in preference to any type or
     * data extra in the intent.
     */
    public static Bitmap pendingBitmap = null;

    public static void launch(Activity activity, String data, int type) {
        Intent intent;
        // type 2: data holds Base64-encoded image bytes
        if (type == 2) {
            // Base64.decode throws IllegalArgumentException on malformed input, so bad data fails
            // here before any screen opens.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // decodeByteArray returns null for bytes it cannot decode; onCreate then finds no
            // bitmap and type 2, matches neither branch, and leaves the view empty.
            pendingBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            intent = new Intent(activity, ImageShowActivity.class);
        } else {
            intent = new Intent(activity, ImageShowActivity.class).putExtra("data", data);
        }
        activity.startActivity(intent.putExtra("type", type));
    }

    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        mEnterString = "图片查看界面";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image);
        imageView = findViewById(R.id.img);
        if (pendingBitmap != null) {
            imageView.setImageBitmap(pendingBitmap);
        } else {
            int type = getIntent().getIntExtra("type", 0);
            // type 0: data is an image address, type 1: data is a file path
            if (type == 0) {
                String data = getIntent().getStringExtra("data");
                RequestCreator request = Picasso.with(this).load(data);
                // NO_CACHE makes Picasso skip its memory cache, so an address or file whose
                // content has changed is loaded again instead of being shown from memory.
                request.memoryPolicy(MemoryPolicy.NO_CACHE);
                request.into(imageView);

            } else if (type == 1) {
                String data = getIntent().getStringExtra("data");
                RequestCreator request = Picasso.with(this).load(new File(data));
                request.memoryPolicy(MemoryPolicy.NO_CACHE);
                request.into(imageView);
            }
        }
        final RelativeLayout contentLayout = findViewById(R.id.content_layout);
        GestureHandler gesture = new GestureHandler(this, contentLayout);
        gesture.register(3, (motionevent, info) -> onBackPressed());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling and clearing the static bitmap keeps a later type 0 or 1 launch from showing
        // this image, and frees its memory. Only once the screen is left: an activity made again
        // (e.g. on rotation) shows the same bitmap.
        if (pendingBitmap != null && isFinishing()) {
            pendingBitmap.recycle();
            pendingBitmap = null;
        }
    }

}
