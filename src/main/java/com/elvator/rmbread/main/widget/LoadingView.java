/*
 * Runs an endless loading animation: a shape view drops and rises while an indicator view widens
 * and narrows, with an optional prompt text. Becoming visible posts resetRunnable after delay
 * milliseconds, which starts the exit animation. The end of each exit changes the shape and starts
 * the enter animation, and the end of each enter starts the exit again. The loop runs until hiding
 * or detaching the view sets animationStopped, which also cancels and drops both animator sets and
 * any pending restart.
 */
package com.elvator.rmbread.main.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import com.elvator.rmbread.R;

public class LoadingView extends LinearLayout
{
    /**
     * Static, so every instance shares it; each initView overwrites it with 54dp converted to
     * pixels for that context.
     */
    private static float slideDistance = 200;

    private ShapeLoadingView shapeView;
    private ImageView indicationView;
    private TextView promptView;

    private AnimatorSet enterAnimator;
    private AnimatorSet exitAnimator;

    /**
     * Milliseconds before the first exit animation once the view turns visible. It is 80 unless
     * the delay attribute or setDelay changes it.
     */
    private int delay;
    /**
     * Set by stopAnimations and checked by both end listeners, so a cancelled animator does not
     * chain into the next one.
     */
    private boolean animationStopped = false;
    private Runnable resetRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Restores the exit animation's start pose: rotated 180 degrees, translation 0 and
            // indicator scaled to 0.2 wide. It then clears the stop flag so the loop can chain
            // again.
            ViewHelper.setRotation(shapeView, 180);
            ViewHelper.setTranslationY(shapeView, 0);
            ViewHelper.setScaleX(indicationView, 0.2f);
            animationStopped = false;
            playExitAnimation();
        }
    };

    public LoadingView(Context context)
    {
        super(context);
        initView(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    private int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 54dp at density 2.75 gives 148.5 + 0.5, so 149 pixels.
        return (int) (dpValue * scale + 0.5f);
    }

    private void initView(Context context, AttributeSet attrs)
    {
        setOrientation(LinearLayout.VERTICAL);

        // 手动动态计算移动距离
        slideDistance = dpToPx(context, 54);

        View root = LayoutInflater.from(context).inflate(R.layout.load_view, this, true);
        shapeView = root.findViewById(R.id.shapeLoadingView);
        indicationView = root.findViewById(R.id.indication);
        promptView = root.findViewById(R.id.promptTV);
        ViewHelper.setScaleX(indicationView, 0.2f);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LoadingView);
        String prompt = attributes.getString(R.styleable.LoadingView_loadingText);
        // -1 is the default when no text appearance is given, and the check below then skips
        // styling.
        int appearance = attributes.getResourceId(R.styleable.LoadingView_loadingTextAppearance, -1);
        delay = attributes.getInteger(R.styleable.LoadingView_delay, 80);
        attributes.recycle();

        if (appearance != -1)
        {
            // setTextAppearance(int) needs API 23; older versions use the variant that takes a
            // Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                promptView.setTextAppearance(appearance);
            }
            else
            {
                promptView.setTextAppearance(getContext(), appearance);
            }
        }
        setLoadingText(prompt);
    }

    private void scheduleExit(long delay)
    {
        // Leaves a running exit animation alone so the loop is not started a second time.
        if (exitAnimator != null && exitAnimator.isRunning())
        {
            return;
        }
        // Removing first keeps repeated VISIBLE calls from queuing more than one restart. A delay
        // of 0 or less posts the restart without delay.
        removeCallbacks(resetRunnable);
        if (delay > 0) {
            postDelayed(resetRunnable, delay);
        } else {
            post(resetRunnable);
        }
    }

    private void stopAnimations()
    {
        // The flag is set before cancel because cancel still invokes the end listeners, which
        // would otherwise start the other animation.
        animationStopped = true;
        if (enterAnimator != null)
        {
            if (enterAnimator.isRunning())
            {
                enterAnimator.cancel();
            }

            // Listeners on the set and on each child are removed and the sets dropped, so the next
            // play builds fresh animators.
            enterAnimator.removeAllListeners();

            for (Animator animator : enterAnimator.getChildAnimations())
            {
                animator.removeAllListeners();
            }
            enterAnimator = null;
        }

        if (exitAnimator != null)
        {
            if (exitAnimator.isRunning())
            {
                exitAnimator.cancel();
            }

            exitAnimator.removeAllListeners();

            for (Animator animator : exitAnimator.getChildAnimations())
            {
                animator.removeAllListeners();
            }
            exitAnimator = null;
        }
        // Also drops a restart still waiting in the message queue.
        removeCallbacks(resetRunnable);
    }

    public void playExitAnimation()
    {
        // Built once and reused; stopAnimations sets it to null so the next play rebuilds it.
        if (exitAnimator == null)
        {
            // Moves the shape down by slideDistance while the indicator widens from 0.2 to full
            // width, over 500 ms with acceleration.
            ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(shapeView, "translationY", 0, slideDistance);
            ObjectAnimator indicationAnimator = ObjectAnimator.ofFloat(indicationView, "scaleX", 0.2f, 1f);

            exitAnimator = new AnimatorSet();
            exitAnimator.playTogether(contentAnimator, indicationAnimator);
            exitAnimator.setDuration(500L);
            exitAnimator.setInterpolator(new AccelerateInterpolator(1.2f));
            exitAnimator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (!animationStopped)
                    {
                        // The shape changes while it sits at slideDistance, before it rises again.
                        shapeView.changeShape();
                        playEnterAnimation();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
        exitAnimator.start();
    }

    public void setVisibility(int visibility, int delay)
    {
        // Both branches run after the real visibility change. VISIBLE schedules the loop after
        // delay, and any other value stops it.
        super.setVisibility(visibility);
        if (visibility == VISIBLE)
        {
            scheduleExit(delay);
        }
        else
        {
            stopAnimations();
        }
    }

    public void playEnterAnimation()
    {
        if (enterAnimator == null)
        {
            // Reverses the exit: the shape rises back to 0 and turns from 0 to 180 degrees while
            // the indicator narrows to 0.2, with deceleration.
            ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(shapeView, "translationY", slideDistance, 0);
            ObjectAnimator indicationAnimator = ObjectAnimator.ofFloat(indicationView, "scaleX", 1f, 0.2f);
            ObjectAnimator shapeAnimator = null;

            // Every listed shape gets the same 0 to 180 degree turn.
            switch (shapeView.getShape())
            {
                case SHAPE_RECT:
                    shapeAnimator = ObjectAnimator.ofFloat(shapeView, "rotation", 0, 180);
                    break;

                case SHAPE_CIRCLE:
                    shapeAnimator = ObjectAnimator.ofFloat(shapeView, "rotation", 0, 180);
                    break;

                case SHAPE_TRIANGLE:
                    shapeAnimator = ObjectAnimator.ofFloat(shapeView, "rotation", 0, 180);
                    break;
            }

            enterAnimator = new AnimatorSet();
            enterAnimator.playTogether(contentAnimator, shapeAnimator, indicationAnimator);
            enterAnimator.setDuration(500L);
            enterAnimator.setInterpolator(new DecelerateInterpolator(1.2f));
            enterAnimator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (!animationStopped)
                    {
                        playExitAnimation();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
        enterAnimator.start();
    }

    public int getDelay() {
        return delay;
    }

    public CharSequence getLoadingText()
    {
        return promptView.getText();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Stops the loop and any pending restart so nothing animates or posts against a detached
        // view.
        stopAnimations();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // A view inflated already visible starts its loop here.
        if (getVisibility() == VISIBLE)
        {
            scheduleExit(delay);
        }
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setLoadingText(CharSequence text)
    {
        // Null or empty text sets the prompt to GONE; any other text shows it.
        if (TextUtils.isEmpty(text))
        {
            promptView.setVisibility(GONE);
        }
        else
        {
            promptView.setVisibility(VISIBLE);
        }
        promptView.setText(text);
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Sends every plain setVisibility call, including GONE from LoadingDialog's dismiss
        // listener, through the delayed variant, so the loop starts or stops with visibility.
        setVisibility(visibility, this.delay);
    }
}
