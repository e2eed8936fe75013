package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/**
 * Colours icons, images and widgets in the fair's colours. Drawables are mutated before tinting,
 * so other users of the same resource keep their colour. Null views and drawables are ignored.
 */
public class TintUtils
{
    private static final int STROKE_WIDTH_DP = 1;

    public static void tintImage(ImageView imageView, int color)
    {
        if (imageView != null)
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void tintText(TextView textView, int color)
    {
        if (textView != null)
            textView.setTextColor(color);
    }

    /**
     * Returns null for resource id 0.
     */
    public static Drawable tintDrawable(Context context, int resId, int color)
    {
        if (resId == 0)
            return null;
        return tintDrawable(ContextCompat.getDrawable(context, resId), color);
    }

    /**
     * Tints the given drawable itself and returns it.
     */
    public static Drawable tintDrawable(Drawable drawable, int color)
    {
        if (drawable != null)
        {
            drawable = drawable.mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        return drawable;
    }

    public static void tintMenuItemIcon(int color, MenuItem item)
    {
        if (item != null && item.getIcon() != null)
            item.setIcon(tintDrawable(item.getIcon(), color));
    }

    public static void tintAllIcons(Menu menu, int color)
    {
        if (menu != null)
        {
            for (int i = 0; i < menu.size(); i++)
                tintMenuItemIcon(color, menu.getItem(i));
        }
    }

    /**
     * Thumb and track take onColor while checked and offColor otherwise.
     */
    public static void tintSwitch(SwitchCompat switchView, int offColor, int onColor)
    {
        if (switchView == null)
            return;

        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{onColor, offColor});
        switchView.setThumbTintList(colors);
        switchView.setTrackTintList(colors);
    }

    /**
     * Recolours the outline of a shape drawable, such as a button's background.
     */
    public static void tintStrokeOfShapeDrawable(Drawable drawable, int color)
    {
        if (drawable instanceof GradientDrawable)
        {
            int width = Math.round(STROKE_WIDTH_DP * Resources.getSystem().getDisplayMetrics().density);
            ((GradientDrawable) drawable.mutate()).setStroke(width, color);
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();

        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a new bitmap with every visible pixel in the colour.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color)
    {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }

    /**
     * The colour with the alpha from 0 (transparent) to 255 (opaque).
     */
    public static int setColorAlpha(int color, float alpha)
    {
        return Color.argb(Math.round(alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Black for a light colour and white for a dark one, so it stands out against the colour.
     */
    public static int opposingColor(int color)
    {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Mixes two colours: ratio 1 gives color1, ratio 0 gives color2.
     */
    public static int blendColors(int color1, int color2, float ratio)
    {
        float inverseRatio = 1f - ratio;
        float a = Color.alpha(color1) * ratio + Color.alpha(color2) * inverseRatio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.argb(Math.round(a), Math.round(r), Math.round(g), Math.round(b));
    }
}
