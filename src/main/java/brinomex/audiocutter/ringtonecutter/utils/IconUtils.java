/*
 * Factories for Iconics font-icon drawables used as buttons. Each one builds a fresh
 * IconicsDrawable on the context from AppConfig.getContext(), then sets the glyph, a colour,
 * padding and size in dp. None of them caches, so every call yields a separate drawable. They
 * differ only in colour source, padding (5 or 6 dp), size and, for the FAB variant, a rounded
 * coloured background.
 */
package brinomex.audiocutter.ringtonecutter.utils;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;

public class IconUtils {
    /**
     * Grey colour from the grey600 resource, with 5 dp padding and a 32 dp size.
     */
    public static IconicsDrawable createGreyButton(IIcon fontIcon) {
        IconicsDrawable iconDrawable = new IconicsDrawable(AppConfig.getContext());
        iconDrawable.icon(fontIcon);
        iconDrawable.colorRes(R.color.grey600);
        iconDrawable.paddingDp(5);
        iconDrawable.sizeDp(32);

        return iconDrawable;
    }

    /**
     * Same settings as createSizedButton with size 30, and the same as createAccentButton apart
     * from that one's 35 dp size.
     */
    public static IconicsDrawable createIconButton(IIcon fontIcon, int colorResId) {
        IconicsDrawable iconDrawable = new IconicsDrawable(AppConfig.getContext());
        iconDrawable.icon(fontIcon);
        iconDrawable.color(colorResId);
        iconDrawable.paddingDp(6);
        iconDrawable.sizeDp(30);

        return iconDrawable;
    }

    /**
     * size is passed to sizeDp as given; the other factories fix it between 24 and 35.
     */
    public static IconicsDrawable createWhiteButton(IIcon fontIcon, int size) {
        IconicsDrawable iconDrawable = new IconicsDrawable(AppConfig.getContext());
        iconDrawable.icon(fontIcon);
        iconDrawable.colorRes(R.color.white);
        iconDrawable.paddingDp(6);
        iconDrawable.sizeDp(size);

        return iconDrawable;
    }

    /**
     * Unlike the other factories, this one also calls roundedCornersDp and backgroundColorRes before setting the white color.
     */
    public static IconicsDrawable createFabButton(IIcon fontIcon, int colorResId) {
        IconicsDrawable iconDrawable = new IconicsDrawable(AppConfig.getContext());
        iconDrawable.icon(fontIcon);
        iconDrawable.roundedCornersDp(50);
        iconDrawable.backgroundColorRes(colorResId);
        iconDrawable.colorRes(R.color.white);
        iconDrawable.paddingDp(6);
        iconDrawable.sizeDp(24);

        return iconDrawable;
    }

    /**
     * Differs from createIconButton only in its 35 dp size.
     */
    public static IconicsDrawable createAccentButton(IIcon fontIcon, int colorResId) {
        IconicsDrawable iconDrawable = new IconicsDrawable(AppConfig.getContext());
        iconDrawable.icon(fontIcon);
        iconDrawable.color(colorResId);
        iconDrawable.paddingDp(6);
        iconDrawable.sizeDp(35);

        return iconDrawable;
    }

    /**
     * Equivalent to calling createWhiteButton(fontIcon, 35).
     */
    public static IconicsDrawable createWhiteTitleButton(IIcon fontIcon) {
        IconicsDrawable iconDrawable = new IconicsDrawable(AppConfig.getContext());
        iconDrawable.icon(fontIcon);
        iconDrawable.colorRes(R.color.white);
        iconDrawable.paddingDp(6);
        iconDrawable.sizeDp(35);

        return iconDrawable;
    }

    /**
     * Shares the grey factory's 5 dp padding but is 35 dp rather than 32.
     */
    public static IconicsDrawable createYellowButton(IIcon fontIcon) {
        IconicsDrawable iconDrawable = new IconicsDrawable(AppConfig.getContext());
        iconDrawable.icon(fontIcon);
        iconDrawable.colorRes(R.color.yellow);
        iconDrawable.paddingDp(5);
        iconDrawable.sizeDp(35);

        return iconDrawable;
    }

    /**
     * General form of createIconButton and createAccentButton: passing 30 or 35 as size reproduces
     * them.
     */
    public static IconicsDrawable createSizedButton(IIcon fontIcon, int colorResId, int size) {
        IconicsDrawable iconDrawable = new IconicsDrawable(AppConfig.getContext());
        iconDrawable.icon(fontIcon);
        iconDrawable.color(colorResId);
        iconDrawable.paddingDp(6);
        iconDrawable.sizeDp(size);

        return iconDrawable;
    }
}
