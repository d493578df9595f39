/*
 * Reads theme attributes through Material's attribute helpers and mixes colors. resolveAttr falls
 * back to a default when the attribute is absent, while the resolveOrThrow paths fail instead.
 * blendViewColors resolves two color attributes on a view, scales the overlay's alpha and
 * composites the overlay over the background.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import com.google.android.material.resources.MaterialAttributes;

public class ThemeAttrs {
    public static int resolveAttr(Context context, int resId, int defValue) {
        TypedValue res = MaterialAttributes.resolve(context, resId);
        // Returns the raw data word of the TypedValue, which for a color attribute is its ARGB
        // value.
        return res != null ? res.data : defValue;
    }

    public static int resolveNamedAttr(Context context, int attributeResId, String errorMessageComponent) {
        return MaterialAttributes.resolveOrThrow(context, attributeResId, errorMessageComponent);
    }

    public static int resolveViewAttr(View view, int resId) {
        return MaterialAttributes.resolveOrThrow(view, resId);
    }

    /**
     * Unlike resolveViewAttr, this returns defValue instead of throwing when the attribute is
     * missing.
     */
    public static int resolveViewAttrOrDefault(View view, int resId, int defValue) {
        return resolveAttr(view.getContext(), resId, defValue);
    }

    /**
     * ColorUtils takes the foreground first, so the arguments are swapped here to keep the
     * background first.
     */
    public static int composite(int backgroundColor, int foregroundColor) {
        return ColorUtils.compositeColors(foregroundColor, backgroundColor);
    }

    /**
     * The overlay, with its own alpha scaled, is laid over the background. With alpha 0.5 and an
     * overlay alpha of 255, the overlay's alpha becomes Math.round(127.5) = 128.
     */
    public static int withScaledAlpha(int backgroundColor, int overlayColor, float overlayAlpha) {
        int overlayWithAlpha = ColorUtils.setAlphaComponent(overlayColor,
              Math.round(Color.alpha(overlayColor) * overlayAlpha));
        return composite(backgroundColor, overlayWithAlpha);
    }

    public static int blendViewColors(View view, int backgroundAttr, int overlayAttr, float overlayAlpha) {
        return withScaledAlpha(
              ThemeAttrs.resolveViewAttr(view, backgroundAttr),
              ThemeAttrs.resolveViewAttr(view, overlayAttr),
              overlayAlpha
        );
    }
}
