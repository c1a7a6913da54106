/*
 * A seek bar that keeps the platform progress on a fixed 0..1000 scale while exposing a logical
 * value to a listener, either 0..max or, when double-sided, -max..max. Values come in through
 * setStateProgress or setStateProgressWithUpdate and go out through onProgressChanged, which
 * converts raw progress back and reports both the smooth value and whole-step changes. On its
 * first draw it finds title and value text views in its parent and puts a drag handler on its
 * grandparent, so horizontal swipes anywhere in that container move the progress. It also paints
 * its own track, border and fill beneath the thumb. A nested text view gives an outline made from
 * a shadow layer and a fade-in that plays when the title or value changes.
 */
package com.sec.android.mimage.gear360editor.states;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AlphaAnimation;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.util.Utils;

public class CustomSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener, View.OnKeyListener {
    private static final String TAG = "PEDIT_CustomSeekBar";
    /**
     * Raw platform range; the logical range lives in mStateMax, so each logical step of a 25-step
     * bar spans 40 raw units.
     */
    private static final int MAX = 1000;
    private float mStateMax = 25;
    private boolean mDoubleSided;
    private String mTitle, mValue;
    private int mTitleRes = -1;
    private ViewGroup mParent;
    private StrokedTextView mTitleView, mValueView;
    /**
     * Last whole logical value reported or set; onProgressChanged compares against it to decide
     * whether a step change is reported.
     */
    private int mStateProgress;
    private CustomSeekBarListener mListener;
    private boolean isTextVisible = true;
    private boolean isFluidModeEnabled = false;
    private Context mContext;
    /**
     * Last x position seen during a drag on the parent container; -1 until the first touch-down.
     */
    private float mPreX = -1;
    private Rect rect;
    private Paint paint;
    /**
     * Left padding in density-independent units, for example 48 px at density 3 gives 16;
     * recomputed on configuration change.
     */
    private float defaultPadding = -1;
    private int seekbar_height;

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        rect = new Rect();
        paint = new Paint();
        // Only the platform max is fixed to 1000 here; the overridden setMax below changes the
        // logical max and never touches the raw range.
        super.setMax(MAX);
        seekbar_height = (int) getResources().getDimension(R.dimen.seekbar_height);
        setOnSeekBarChangeListener(this);
        setOnKeyListener(this);
        setAccessibilityDelegate();
        // Padding in pixels divided by density yields the dp value returned by getDefaultPadding.
        defaultPadding = getPaddingLeft() / getResources().getDisplayMetrics().density;
    }

    public void setDoubleSided(boolean doubleSided) {
        mDoubleSided = doubleSided;
    }

    @Override
    public void setMax(int max) {
        mStateMax = max;
    }

    public int getCustomMax() {
        return (int) mStateMax;
    }

    /**
     * Maps raw progress to the logical value. With mStateMax 25 and raw 600, double-sided gives
     * -25 + 2*600*25/1000 = 5, and single-sided gives 600*25/1000 = 15.
     */
    public float getSmoothProgress() {
        int prog = super.getProgress();
        return mDoubleSided ? -mStateMax + 2 * prog * mStateMax / getMax() : (float) prog * mStateMax / getMax();
    }

    public void setTitle(String title) {
        mTitle = title;
        // Clearing the resource id stops onLanguageChanged from replacing this literal title with
        // a reloaded string.
        mTitleRes = -1;
        if (mTitleView != null) {
            mTitleView.setText(title);
            mTitleView.setStrokeColor(mContext.getResources().getColor(R.color.stroke_text_color));
            mTitleView.setStrokeWidth(1);
        }
        animateTitle();
        animateValue();
    }

    public void setTitle(int res) {
        mTitleRes = res;
        mTitle = getResources().getString(res);
        if (mTitleView != null) {
            mTitleView.setText(res);
            mTitleView.setStrokeColor(mContext.getResources().getColor(R.color.stroke_text_color));
            mTitleView.setStrokeWidth(1);
        }
        animateTitle();
        animateValue();
    }

    public void setAccessibilityDelegate() {
        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onPopulateAccessibilityEvent(View host, android.view.accessibility.AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);
                if (Utils.isTalkBackEnabled(mContext)) {
                    int eventType = event.getEventType();

                    if (eventType == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {

                        AccessibilityManager mAccessibilityManager = (AccessibilityManager) mContext
                                .getSystemService(Context.ACCESSIBILITY_SERVICE);

                        AccessibilityEvent mTalkbackEvent = AccessibilityEvent
                                .obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        mTalkbackEvent.getText().add(mTitle + ", " + Utils.getString(mContext, R.string.seek_control) + ", " + mValue);
                        mTalkbackEvent.setItemCount(0);
                        mTalkbackEvent.setSource(null);
                        if (mAccessibilityManager != null)
                            mAccessibilityManager.sendAccessibilityEvent(mTalkbackEvent);

                        event.setEventType(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);

                    } else if (eventType == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_SELECTED) {
                        event.setItemCount(0);
                    }
                }
            }
        });
    }

    /**
     * Reloads a resource-based title in the new language and reformats the value text from the
     * current raw progress.
     */
    public void onLanguageChanged() {
        if (mTitleRes != -1) {
            setTitle(mTitleRes);
        }
        float prog = getSmoothProgress();
        changeProgressValue(prog);
    }

    private void changeProgressValue(float prog) {
        // The logical value is rounded to a whole step before formatting, so 4.6 shows as 5.
        mValue = Utils.formatCurrentStepText(Math.round(prog));
        if (mValueView != null) {
            if (Math.round(prog) < 0 && Utils.isRTL(mContext)) {
                mValue = Utils.formatCurrentStepText(Math.round(prog));
                mValueView.setText(mValue);
            } else {
                mValueView.setText(mValue);
            }
        }
    }

    /**
     * Inverse of getSmoothProgress: with max 25, a double-sided p of 5 gives round(30/50*1000) =
     * 600 raw, and a single-sided p of 5 gives 200. mStateProgress is set before
     * super.setProgress, so the callback that setProgress triggers sees no whole-step change and
     * skips onProgressChange, while onSmoothProgressChange still fires.
     */
    public synchronized void setStateProgress(float p) {
        int prog;
        if (mDoubleSided) {
            prog = Math.round((mStateMax + p) / (2 * mStateMax) * 1000);
        } else {
            prog = Math.round(p * 1000 / mStateMax);
        }
        mStateProgress = Math.round(p);
        mValue = Utils.formatCurrentStepText(mStateProgress);
        if (mValueView != null) {
            mValueView.setText(mValue);
        }
        invalidate();
        super.setProgress(prog);
    }

    public void setTextVisible(boolean isVisible) {
        isTextVisible = isVisible;
    }

    public interface CustomSeekBarListener {
        public void onSmoothProgressChange(float prog);

        public void onProgressChange(int prog);

        public void onStartTrackingTouch();

        public void onStopTrackingTouch();
    }

    public void setCustomSeekListener(CustomSeekBarListener l) {
        mListener = l;
    }

    /**
     * The color argument is a color resource id, resolved through the context before tinting the
     * thumb.
     */
    public void enableFluidMode(boolean enabled, int color) {
        isFluidModeEnabled = enabled;
        if (isFluidModeEnabled) {
            // The platform seek bar has no fluid thumb mode; only the tint below applies.
            ColorStateList categoryColor = colorToColorStateList(mContext.getColor(color));
            setThumbTintList(categoryColor);
        } else {
            // Nothing to switch off: the platform seek bar has no fluid thumb mode.
        }
    }

    private ColorStateList colorToColorStateList(int color) {
        // A single empty state set matches every view state, so the color applies whether the
        // thumb is pressed, focused or idle.
        int[][] EMPTY = new int[][]{
                new int[0]
        };
        return new ColorStateList(EMPTY, new int[]{color});
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The title and value views are looked up in the direct parent on the first draw with text
        // visible, and the text stored before that point is pushed into them. With text hidden,
        // they stay null and the text setters only keep values.
        if (mTitleView == null && isTextVisible) {
            mTitleView = (StrokedTextView) ((ViewGroup) getParent()).findViewById(R.id.seek_title);
            if (mTitle != null) {
                mTitleView.setText(mTitle);
                mTitleView.setStrokeColor(mContext.getResources().getColor(R.color.stroke_text_color));
                mTitleView.setStrokeWidth(1);
            }
        }

        if (mValueView == null && isTextVisible) {
            mValueView = (StrokedTextView) ((ViewGroup) getParent()).findViewById(R.id.seek_value);
            if (mValue != null) {
                mValueView.setText(mValue);
                mValueView.setStrokeColor(mContext.getResources().getColor(R.color.stroke_text_color));
                mValueView.setStrokeWidth(1);
            }
        }

        // The touch handler is installed once, on the grandparent, and consumes every event there,
        // so dragging anywhere in that container drives the bar relative to its current position.
        if (mParent == null) {
            // progress units per pixel of horizontal drag
            float progressRatio = MAX / (270 * mContext.getResources().getDisplayMetrics().density);
            mParent = (ViewGroup) getParent().getParent();
            mParent.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float x = event.getX();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mPreX = x;
                            CustomSeekBar.this.setPressed(true);
                            if (mListener != null) {
                                mListener.onStartTrackingTouch();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            int curP = getProgress();
                            if (Utils.isRTL(mContext)) {
                                // In right-to-left layouts a leftward drag increases progress. The
                                // platform setProgress clamps the result to 0..1000 and then fires
                                // onProgressChanged.
                                setProgress((int) (curP + (mPreX - x) * progressRatio));
                            } else {
                                setProgress((int) (curP + (x - mPreX) * progressRatio));
                            }
                            mPreX = x;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (mListener != null) {
                                mListener.onStopTrackingTouch();
                            }
                            CustomSeekBar.this.setPressed(false);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }

        // The track is inset by twice the thumb offset on each side and centered vertically at
        // seekbar_height tall.
        int leftNew = getThumbOffset() * 2;
        int rightNew = getWidth() - getThumbOffset() * 2;

        rect.set(leftNew, getHeight() / 2 - seekbar_height / 2, rightNew, getHeight() / 2 + seekbar_height / 2);
        paint.setColor(Color.parseColor("#80fafafa"));

        if (isTextVisible) canvas.drawRect(rect, paint);

        float densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Border stroke width scales with screen density: 1 px at 320 dpi and 1.5 px at 480 dpi.
        float px = 1f * (densityDpi / 320f);

        Paint boundP = new Paint();
        boundP.setStrokeWidth(px);

        boundP.setColor(Color.parseColor("#33252525"));

        int offsetMarginTop = (int) getResources().getDimension(R.dimen.seekbar_off_set_margin_top);

        if (isTextVisible) {
            // The top border sits offsetMarginTop above the track, while the bottom and side
            // borders touch it.
            canvas.drawLine(leftNew, getHeight() / 2 - seekbar_height / 2 - offsetMarginTop, rightNew,
                    getHeight() / 2 - seekbar_height / 2 - offsetMarginTop, boundP);

            canvas.drawLine(leftNew, getHeight() / 2 + seekbar_height / 2, rightNew, getHeight() / 2 + seekbar_height / 2,
                    boundP);

            canvas.drawLine(leftNew, getHeight() / 2 - seekbar_height / 2, leftNew, getHeight() / 2 + seekbar_height / 2,
                    boundP);
            canvas.drawLine(rightNew, getHeight() / 2 - seekbar_height / 2, rightNew, getHeight() / 2 + seekbar_height / 2,
                    boundP);
        }

        if (isTextVisible) {
            if (!mDoubleSided) {
                // Single-sided fill runs from the track start to the thumb center: from the left
                // edge in left-to-right layouts, and from the thumb to the right edge in
                // right-to-left ones.
                int right = getThumb().getBounds().centerX() + getPaddingLeft() - getThumbOffset();
                if (Utils.isRTL(mContext)) {
                    rect.set(right, getHeight() / 2 - seekbar_height / 2, rightNew,
                            getHeight() / 2 + seekbar_height / 2);
                } else {
                    rect.set(leftNew, getHeight() / 2 - seekbar_height / 2, right,
                            getHeight() / 2 + seekbar_height / 2);
                }
                paint.setColor(Color.parseColor("#f5f5f5"));
                canvas.drawRect(rect, paint);
            } else {
                // Double-sided fill grows from the horizontal center toward the thumb on whichever
                // side it lies; a thumb exactly at center draws no fill.
                int p = getThumb().getBounds().centerX() + getPaddingLeft() - getThumbOffset();
                if (p > getWidth() / 2) {
                    rect.set(getWidth() / 2, getHeight() / 2 - seekbar_height / 2, p, getHeight() / 2 + seekbar_height / 2);
                    paint.setColor(Color.parseColor("#fafafa"));
                    canvas.drawRect(rect, paint);
                }

                if (p < getWidth() / 2) {
                    rect.set(p, getHeight() / 2 - seekbar_height / 2, getWidth() / 2, getHeight() / 2 + seekbar_height / 2);
                    paint.setColor(Color.parseColor("#fafafa"));
                    canvas.drawRect(rect, paint);
                }
            }
        }
        // The platform drawing runs last so the thumb paints over the custom track and fill.
        super.onDraw(canvas);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every raw change, from the user or from code. Every change gives a smooth
        // update, but onProgressChange fires only when the rounded value moves, for example from 4
        // to 5 once raw passes 180 on a one-sided 25-step bar.
        float prog = getSmoothProgress();
        if (mListener != null) {
            mListener.onSmoothProgressChange(prog);
            if (Math.round(prog) != mStateProgress) {
                mStateProgress = Math.round(prog);
                mListener.onProgressChange(mStateProgress);
            }
        }
        // The value text is refreshed even when no listener is set.
        changeProgressValue(prog);
    }

    /**
     * Unlike setStateProgress, this leaves mStateProgress unchanged. When the rounded value
     * differs, onProgressChanged then calls onProgressChange on the listener; the value then
     * ends as a released drag does.
     */
    public synchronized void setStateProgressWithUpdate(float p) {
        int prog;
        if (mDoubleSided) {
            prog = Math.round((mStateMax + p) / (2 * mStateMax) * 1000);
        } else {
            prog = Math.round(p * 1000 / mStateMax);
        }
        mValue = Utils.formatCurrentStepText(Math.round(p));
        if (mValueView != null) {
            mValueView.setText(mValue);
        }

        super.setProgress(prog);
        // Calls this class's own stop-tracking handler directly, so the listener receives
        // onStopTrackingTouch and the value text animates without any touch.
        onStopTrackingTouch(this);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mListener != null)
            mListener.onStartTrackingTouch();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // At either end a D-pad key toward that end is consumed, so it is not handled further.
        // Every other key returns false and keeps its normal handling.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT && getProgress() == 0)
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && getProgress() == getMax()) {
            return true;
        }
        return false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mListener != null)
            mListener.onStopTrackingTouch();
        animateValue();
    }

    /**
     * Both animate methods do nothing until onDraw has found the text views.
     */
    public void animateTitle() {
        if (mTitleView != null)
            mTitleView.performAnimation();
    }

    public void animateValue() {
        if (mValueView != null)
            mValueView.performAnimation();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        defaultPadding = getPaddingLeft() / getResources().getDisplayMetrics().density;
    }

    public float getDefaultPadding() {
        return defaultPadding;
    }

    public void setSeekbarHeight(int seekbar_height) {
        this.seekbar_height = seekbar_height;
    }

    public static class StrokedTextView extends TextView {
        private int mStrokeColor;
        private int mStrokeWidth;
        private AlphaAnimation mAnimation;

        public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initAnim();
        }

        public StrokedTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initAnim();
        }

        public StrokedTextView(Context context) {
            super(context);
            initAnim();
        }

        private void initAnim() {
            // Fades from half to full opacity over 500 ms. performAnimation clears any running
            // animation first, so repeated calls restart the fade.
            mAnimation = new AlphaAnimation(.5f, 1.0f);
            mAnimation.setDuration(500);
        }

        public void setStrokeColor(int color) {
            mStrokeColor = color;
        }

        public void performAnimation() {
            this.clearAnimation();
            this.startAnimation(mAnimation);
        }

        public void setStrokeWidth(int width) {
            mStrokeWidth = width;
            // The outline is a shadow with zero offset and a radius equal to the width, in the
            // color already stored, so setStrokeColor must be called before this for the color to
            // take effect.
            this.setShadowLayer(mStrokeWidth, 0, 0, mStrokeColor);
        }

        @Override
        protected boolean onSetAlpha(int alpha) {
            return false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }

}
