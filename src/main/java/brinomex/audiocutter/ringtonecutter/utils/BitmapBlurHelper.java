/*
 * Blurs a bitmap with the RenderScript blur intrinsic and wraps the result in a BitmapDrawable.
 * Every RenderScript object is created and destroyed within the one call, so nothing carries over
 * between calls.
 */
package brinomex.audiocutter.ringtonecutter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapBlurHelper {
    public static Drawable blurBitmap(Bitmap bmp, Context context, int width, float fblurRate) {
        Bitmap bgbitmap = bmp;
        float blurRate = fblurRate;
        Bitmap scaled_bitmap = Bitmap.createScaledBitmap(bgbitmap, Math.round(bgbitmap.getWidth()), Math.round(bgbitmap.getHeight()), false);

        Bitmap outputBitmap = Bitmap.createBitmap(scaled_bitmap);
        RenderScript renderScript = RenderScript.create(context);

        // U8_4 is the four-bytes-per-pixel element type, matching bitmaps that store four 8-bit
        // channels.
        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        Allocation input = Allocation.createFromBitmap(renderScript, scaled_bitmap);
        Allocation output = Allocation.createFromBitmap(renderScript, outputBitmap);

        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; values outside that range throw.
        intrinsicBlur.setRadius(blurRate);
        intrinsicBlur.setInput(input);
        intrinsicBlur.forEach(output);
        // The blurred pixels live in the output allocation until copied back, so this copy must
        // come before the destroy calls.
        output.copyTo(outputBitmap);
        input.destroy();
        output.destroy();
        intrinsicBlur.destroy();
        renderScript.destroy();

        return new BitmapDrawable(context.getResources(), outputBitmap);
    }
}
