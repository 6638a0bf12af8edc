package brinomex.audiocutter.ringtonecutter.playerthemeColor;

import android.graphics.drawable.Drawable;

/**
 * One entry of the gradient color list (type 3): the drawable shown and its ARGB color.
 */
public class SimpleColorItem {
	private Drawable drawable;
	private int colorId;
	private int type;

	public SimpleColorItem(Drawable drawable, int colorId, int type) {
		this.drawable = drawable;
		this.colorId = colorId;
		this.type = type;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public int getColorId() {
		return colorId;
	}

	public int getType() {
		return type;
	}
}
