package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import com.google.android.material.resources.MaterialAttributes;

public class ThemeAttrs {
    /**
     * Returns the raw data field of the resolved value, so a color attribute gives its packed ARGB
     * int. Falls back to defValue only when the resolver returns null.
     */
    public static int resolveAttr(Context context, int resId, int defValue) {
        TypedValue res = MaterialAttributes.resolve(context, resId);
        return res != null ? res.data : defValue;
    }

    public static int resolveNamedAttr(Context context, int defMarkerId, String defThemeId) {
        return MaterialAttributes.resolveOrThrow(context, defMarkerId, defThemeId);
    }

    public static int resolveViewAttr(View view, int resId) {
        return MaterialAttributes.resolveOrThrow(view, resId);
    }

    public static int resolveViewAttrOrDefault(View view, int resId, int defValue) {
        return resolveAttr(view.getContext(), resId, defValue);
    }

    public static int composite(int backgroundColor, int foregroundColor) {
        return ColorUtils.compositeColors(foregroundColor, backgroundColor);
    }

    /**
     * Only the background's own alpha is scaled. With alpha 0.5 and a background alpha of 255,
     * this gives Math.round(127.5) = 128.
     */
    public static int withScaledAlpha(int foregroundColor, int backgroundColor, float alpha) {
        int backgroundWithAlpha = ColorUtils.setAlphaComponent(backgroundColor,
              Math.round((Color.alpha(backgroundColor)) * alpha));
        return composite(foregroundColor, backgroundWithAlpha);
    }

    public static int blendViewColors(View view, int foregroundAttr, int backgroundAttr, float alpha) {
        return withScaledAlpha(
              ThemeAttrs.resolveViewAttr(view, foregroundAttr),
              ThemeAttrs.resolveViewAttr(view, backgroundAttr),
              alpha
        );
    }
}
