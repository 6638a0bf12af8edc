package brinomex.audiocutter.ringtonecutter.utils;

import c.d.b.b_2;
import c.d.b.c.a_2;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;

/**
 * Every factory builds from the AppConfig context rather than a caller's context.
 */
public class IconUtils {
    /**
     * Each call returns a new drawable; nothing is cached or shared between callers.
     */
    public static b_2 createGreyButton(a_2 fontIcon) {
        b_2 iconDrawable = new b_2(AppConfig.getContext());
        iconDrawable.a(fontIcon);
        iconDrawable.g(R.color.grey600);
        iconDrawable.l(5);
        iconDrawable.r(32);

        return iconDrawable;
    }

    /**
     * colorResId is passed through unchecked, so it must be a valid color resource id.
     */
    public static b_2 createIconButton(a_2 fontIcon, int colorResId) {
        b_2 iconDrawable = new b_2(AppConfig.getContext());
        iconDrawable.a(fontIcon);
        iconDrawable.f(colorResId);
        iconDrawable.l(6);
        iconDrawable.r(30);

        return iconDrawable;
    }

    /**
     * size is passed to r as given; the other factories fix it between 24 and 35.
     */
    public static b_2 createWhiteButton(a_2 fontIcon, int size) {
        b_2 iconDrawable = new b_2(AppConfig.getContext());
        iconDrawable.a(fontIcon);
        iconDrawable.g(R.color.white);
        iconDrawable.l(6);
        iconDrawable.r(size);

        return iconDrawable;
    }

    /**
     * Unlike the other factories, this one also calls n and c before setting the white color.
     */
    public static b_2 createFabButton(a_2 fontIcon, int colorResId) {
        b_2 iconDrawable = new b_2(AppConfig.getContext());
        iconDrawable.a(fontIcon);
        iconDrawable.n(50);
        iconDrawable.c(colorResId);
        iconDrawable.g(R.color.white);
        iconDrawable.l(6);
        iconDrawable.r(24);

        return iconDrawable;
    }

    public static b_2 createAccentButton(a_2 fontIcon, int colorResId) {
        b_2 iconDrawable = new b_2(AppConfig.getContext());
        iconDrawable.a(fontIcon);
        iconDrawable.f(colorResId);
        iconDrawable.l(6);
        iconDrawable.r(35);

        return iconDrawable;
    }

    public static b_2 createWhiteTitleButton(a_2 fontIcon) {
        b_2 iconDrawable = new b_2(AppConfig.getContext());
        iconDrawable.a(fontIcon);
        iconDrawable.g(R.color.white);
        iconDrawable.l(6);
        iconDrawable.r(35);

        return iconDrawable;
    }

    public static b_2 createYellowButton(a_2 fontIcon) {
        b_2 iconDrawable = new b_2(AppConfig.getContext());
        iconDrawable.a(fontIcon);
        iconDrawable.g(R.color.yellow);
        iconDrawable.l(5);
        iconDrawable.r(35);

        return iconDrawable;
    }

    /**
     * Both color and size come from the caller unchecked.
     */
    public static b_2 createSizedButton(a_2 fontIcon, int colorResId, int size) {
        b_2 iconDrawable = new b_2(AppConfig.getContext());
        iconDrawable.a(fontIcon);
        iconDrawable.f(colorResId);
        iconDrawable.l(6);
        iconDrawable.r(size);

        return iconDrawable;
    }
}
