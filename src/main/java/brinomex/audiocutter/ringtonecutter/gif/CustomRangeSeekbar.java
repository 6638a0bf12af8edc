/*
 * Draws a grey track, a coloured selected segment and two circular thumbs, and lets a touch drag
 * either thumb. The state is two normalized positions in 0..1, with the minimum never above the
 * maximum. setRangeValues sets the absolute bounds used to map values to and from those positions,
 * so it must come before setSelectedMinValue, setSelectedMaxValue or either getter. A touch down
 * picks a thumb; each move updates that thumb, redraws and reports the selected values to the
 * listener; up or cancel releases it.
 */
package brinomex.audiocutter.ringtonecutter.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar with two thumbs that pick a range between an absolute minimum and maximum. The
 * thumbs are dragged by touch and cannot pass each other. Positions are kept as fractions of the
 * bar (0 to 1) and turned into values of the type given to setRangeValues.
 */
public class CustomRangeSeekbar<T extends Number> extends View {

    /**
     * Shared by the track, the segment and the thumbs; onDraw sets the stroke and colour each
     * time.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private T absoluteMinValue;
    private T absoluteMaxValue;
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    // The thumb being dragged: 0 none, 1 the minimum thumb, 2 the maximum thumb.
    private int pressedThumb = 0;
    private RangeChangeListener<T> listener;

    public CustomRangeSeekbar(Context context) {
        this(context, null);
    }

    public CustomRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Twelve density-independent pixels, so at density 2 the radius is 24 px. The track is
        // inset by this radius so that thumbs at 0 and 1 stay inside the view.
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        // Clamped so it cannot pass the maximum. Because the maximum starts at 1, setting the
        // minimum first always works. If the minimum is already at 0.6, asking for a maximum at
        // 0.4 leaves the maximum at 0.6.
        normalizedMinValue = Math.min(valueToNormalized(value), normalizedMaxValue);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.max(valueToNormalized(value), normalizedMinValue);
        invalidate();
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    public void setOnRangeSeekBarChangeListener(RangeChangeListener<T> listener) {
        this.listener = listener;
    }

    private double valueToNormalized(T value) {
        double min = absoluteMinValue.doubleValue();
        double max = absoluteMaxValue.doubleValue();
        if (max == min) {
            return 0d;
        }
        // With bounds 0..10000, a value of 2500 maps to 0.25. Values outside the bounds clamp to 0
        // or 1, and equal bounds map every value to 0.
        return Math.max(0d, Math.min(1d, (value.doubleValue() - min) / (max - min)));
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double min = absoluteMinValue.doubleValue();
        double value = min + normalized * (absoluteMaxValue.doubleValue() - min);
        // The result type follows absoluteMinValue's class. Integer and Long round, so 0.25 of
        // 0..9999 gives 2499.75, which rounds to 2500. Any other Number type yields a Double.
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    private float normalizedToScreen(double normalized) {
        // With a width of 200 and a radius of 24, 0 maps to x 24, 1 maps to 176 and 0.5 maps to
        // 100.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        double width = getWidth() - 2 * thumbRadius;
        if (width <= 0) {
            return 0d;
        }
        // The inverse of normalizedToScreen, clamped to 0..1: with the same numbers, x 100 gives
        // (100−24)/152 = 0.5. Before layout the usable width is not positive, and the result is 0.
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for room for both thumbs side by side and one thumb's height plus vertical padding.
        // resolveSize then applies the parent's exact or at-most limit.
        int width = resolveSize(getSuggestedMinimumWidth() + (int) (4 * thumbRadius), widthMeasureSpec);
        int height = resolveSize(getPaddingTop() + getPaddingBottom() + (int) (2 * thumbRadius), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing ignores padding; everything is centred on the view's full height.
        float centerY = getHeight() / 2f;
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, centerY, getWidth() - thumbRadius, centerY, paint);
        paint.setColor(Color.rgb(0, 150, 136));
        // The selected segment is drawn from minX to maxX, then both thumbs on top of it in the
        // same colour.
        canvas.drawLine(minX, centerY, maxX, centerY, paint);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before setRangeValues has set the bounds means the view does not receive
        // the rest of the gesture.
        if (!isEnabled() || absoluteMinValue == null) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; when both sit on one spot the side of the touch decides.
                float toMin = Math.abs(x - normalizedToScreen(normalizedMinValue));
                float toMax = Math.abs(x - normalizedToScreen(normalizedMaxValue));
                if (toMin == toMax) {
                    // When both thumbs sit on one spot, a touch left of them takes the minimum
                    // thumb and a touch at or right of them takes the maximum, so the thumbs can
                    // be pulled apart either way.
                    pressedThumb = x < normalizedToScreen(normalizedMinValue) ? 1 : 2;
                } else {
                    pressedThumb = toMin < toMax ? 1 : 2;
                }
                if (getParent() != null) {
                    // Keeps the parent from taking over the horizontal drag once a thumb is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == 1) {
                    // Each thumb is clamped at the other, so dragging the minimum past the maximum
                    // pins it at the maximum.
                    normalizedMinValue = Math.min(screenToNormalized(x), normalizedMaxValue);
                } else if (pressedThumb == 2) {
                    normalizedMaxValue = Math.max(screenToNormalized(x), normalizedMinValue);
                }
                invalidate();
                if (listener != null && pressedThumb != 0) {
                    // The listener is called on every move while a thumb is held, even if the
                    // converted values did not change.
                    listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the pressed thumb means later moves without a new down change nothing.
                pressedThumb = 0;
                setPressed(false);
                return true;
        }
        // Other actions, such as extra pointers, fall through to View's default handling.
        return super.onTouchEvent(event);
    }

    public interface RangeChangeListener<T> {
        /**
         * Receives the selected values already converted to the bar's number type.
         */
        void onRangeChanged(CustomRangeSeekbar<?> customRangeSeekbar, T minValue, T maxValue);
    }
}
