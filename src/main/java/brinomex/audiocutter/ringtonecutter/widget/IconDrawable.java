package brinomex.audiocutter.ringtonecutter.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Play/pause button face: while playing it shows the pause bars, while paused the play triangle.
 * It starts in the playing state, as the player starts at once.
 */
public class IconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing = true;

    /** Playback runs: show the pause bars. */
    public void setPlayState(boolean invalidate) {
        playing = true;
        if (invalidate) invalidateSelf();
    }

    /** Playback is paused: show the play triangle. */
    public void setPauseState(boolean invalidate) {
        playing = false;
        if (invalidate) invalidateSelf();
    }


    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width(), h = b.height();
        if (playing) {
            canvas.drawRect(b.left + w * 0.3f, b.top + h * 0.25f, b.left + w * 0.45f, b.top + h * 0.75f, paint);
            canvas.drawRect(b.left + w * 0.55f, b.top + h * 0.25f, b.left + w * 0.7f, b.top + h * 0.75f, paint);
        } else {
            Path triangle = new Path();
            triangle.moveTo(b.left + w * 0.35f, b.top + h * 0.25f);
            triangle.lineTo(b.left + w * 0.75f, b.top + h * 0.5f);
            triangle.lineTo(b.left + w * 0.35f, b.top + h * 0.75f);
            triangle.close();
            canvas.drawPath(triangle, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
