package brinomex.audiocutter.ringtonecutter.playerthemeColor;

import android.graphics.drawable.Drawable;

/**
 * One entry of the skin list. Types: 1 accent color, 2 drawable background, 4 saved image,
 * 5 gallery picker.
 */
public class ColorItem {
	private Drawable drawable;
	private String imagePath;
	private int colorId;
	private int playerColorId;
	private int type;

	/**
	 * Accent colors (the drawable and its ARGB color) and the gallery picker (its icon and a
	 * color resource).
	 */
	public ColorItem(Drawable drawable, int colorId, int type) {
		this.drawable = drawable;
		this.colorId = colorId;
		this.type = type;
	}

	/**
	 * The saved image, shown from its file path.
	 */
	public ColorItem(String imagePath, int colorId, int type) {
		this.imagePath = imagePath;
		this.colorId = colorId;
		this.type = type;
	}

	/**
	 * Drawable backgrounds: colorId is the background drawable resource, playerColorId the player
	 * color resource that goes with it.
	 */
	public ColorItem(int colorId, int playerColorId, int type) {
		this.colorId = colorId;
		this.playerColorId = playerColorId;
		this.type = type;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public String getImagePath() {
		return imagePath;
	}

	public int getColorId() {
		return colorId;
	}

	public int getPlayerColorId() {
		return playerColorId;
	}

	public int getType() {
		return type;
	}
}
