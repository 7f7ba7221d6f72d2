package lib.camera.ui.widget.filter;

import android.app.Activity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.camera.engine.core.CameraController;
import lib.camera.engine.render.CameraRenderer;

/**
 * Stand-in for the camera library's filter chooser, whose filters are shaders of its GL renderer
 * (see CameraRenderer). It offers the renderer's filters as one button each in the filter area and
 * names the chosen one in the gesture area; a button hands its filter to the renderer.
 */
public class FilterSelector {
    private final Activity activity;
    private final CameraRenderer renderer;

    public FilterSelector(Activity activity, CameraController controller) {
        this.activity = activity;
        renderer = controller.getRenderer();
    }

    public void bind(FrameLayout filterLayout, FrameLayout gestureLayout) {
        TextView chosen = new TextView(activity);
        chosen.setText(renderer.getFilter());
        gestureLayout.addView(chosen);
        LinearLayout buttons = new LinearLayout(activity);
        for (String filter : CameraRenderer.FILTERS) {
            Button button = new Button(activity);
            button.setText(filter);
            button.setOnClickListener(v -> {
                renderer.setFilter(filter);
                chosen.setText(filter);
            });
            buttons.addView(button);
        }
        filterLayout.addView(buttons);
    }
}
