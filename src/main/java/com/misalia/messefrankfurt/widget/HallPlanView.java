/*
 * Draws a zoomable hall plan and lets the user pick a booth by tapping. setHallData supplies the
 * hall, its booths, service outlets and favorite exhibitor names, and sizes the zoom area from the
 * plan; setBitmap supplies the background image later. onDraw scales the canvas by the zoom factor
 * and draws the background into the plan's frame. It then draws booths and outlets mapped through
 * the hall's transformation matrix. Taps are mapped back through the inverse matrix, hit-tested
 * against booths and outlets, and reported through OnBoothSelectedListener; selection and
 * favorites change booth colors.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.Outlet;

import java.util.List;

public class HallPlanView extends ZoomView {

    private static final int PATTERN_WIDTH = 6;
    /**
     * Scratch rectangles reused on every draw and tap to avoid allocation; their contents hold
     * only within one call.
     */
    private RectF rect = new RectF();
    private RectF bounds = new RectF();
    private Rect textBounds = new Rect();

    private final Paint mPaintBitmap = new Paint();
    private final Paint mPaintLine;
    /**
     * Its color is reset to each booth's fill before drawing, and drawText reuses it for the label
     * backdrop.
     */
    private final Paint mPaintFill;
    private final Paint mPaintText;

    private Hall hall;
    private List<Booth> booths;
    private List<Outlet> outlets;
    private List<String> favorites;
    /**
     * Only an active booth is kept here; an inactive tap clears the highlight.
     */
    private Booth mSelectedBooth;
    /**
     * Target rectangle, in plan coordinates, into which the whole background bitmap is stretched.
     */
    private RectF backgroundRect;
    /**
     * Outlet icons are loaded lazily on first use and then cached.
     */
    private Drawable drawableAccenteSelfService;
    private Drawable drawableAccenteService;

    /**
     * Reset by setHallData so an earlier hall's image is not drawn under a new plan.
     */
    private Bitmap bitmap;
    private int primaryColor;

    private OnBoothSelectedListener onBoothSelectedListener;

    public void setSelectedBooth(Booth booth, Outlet outlet) {
        // The listener still receives the booth exactly as passed, even an inactive one or null,
        // plus the outlet.
        mSelectedBooth = booth != null && booth.isActive() ? booth : null;
        if (onBoothSelectedListener != null) {
            onBoothSelectedListener.onBoothSelected(booth, outlet);
        }
        invalidate();
    }

    /**
     * Selects the booth whose ID or number matches the given value,
     * or clears the selection if none matches.
     */
    public void setSelectedBoothId(String boothId) {
        // Passes a null outlet, since only the booth is looked up.
        setSelectedBooth(getBoothById(boothId), null);
    }

    public void setHallData(Hall hall, List<Booth> booths, List<Outlet> outlets, List<String> favorites, int primaryColor) {
        this.hall = hall;
        this.booths = booths;
        this.outlets = outlets;
        this.favorites = favorites;
        this.primaryColor = primaryColor;
        // No invalidate here; redraw happens when setBitmap or another caller triggers it.
        this.bitmap = null;

        if (hall != null && hall.getPlan() != null) {
            backgroundRect = hall.getPlan().getBackgroundFrame();

            PointF displaySize = hall.getPlan().getDisplaySize();
            // The plan's display size is truncated to whole units before it becomes the zoomable
            // content size.
            setSize((int) displaySize.x, (int) displaySize.y);
        }
    }

    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
        invalidate();
    }

    public HallPlanView(Context context) {
        this(context, null);
    }

    public HallPlanView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaintBitmap.setAntiAlias(true);
        mPaintBitmap.setFilterBitmap(true);
        mPaintBitmap.setDither(true);

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeWidth(1.0f);
        mPaintLine.setColor(0xffff0000);

        mPaintFill = new Paint();
        mPaintFill.setAntiAlias(true);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xff0000ff);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setFakeBoldText(true);
        mPaintText.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        float scale = getScale();
        // Every later coordinate is in unzoomed plan units, because the zoom is applied to the
        // canvas itself.
        canvas.scale(scale, scale);

        // Clip to the bounds of the frame.
        canvas.clipRect(0, 0, getFrameWidth(), getFrameHeight());

        // draw background
        if (bitmap != null && !bitmap.isRecycled() && backgroundRect != null) {
            // A null source rectangle draws the entire bitmap, scaled to fill backgroundRect.
            canvas.drawBitmap(bitmap, null, backgroundRect, mPaintBitmap);
        }

        // draw booths
        drawBooths(canvas);

        // draw outlets
        drawOutlets(canvas);

        // Booths are drawn before outlets so the outlet icons lie on top.
        canvas.restore();
    }

    private void drawOutlets(Canvas canvas) {
        if (outlets == null || hall == null) {
            return;
        }

        int primaryColor = this.primaryColor;
        Matrix matrix = hall.getTransformation();

        Drawable outletImage;
        for (Outlet outlet : outlets) {
            bounds.set(outlet.getX1(), outlet.getY1(), outlet.getX2(), outlet.getY2());

            outletImage = getOutletImage(outlet.getType());
            if (outletImage != null) {
                // Replaces the outlet's area with a 4.4-unit square on its center, so every icon
                // has the same size. Example: (10,10)-(20,30) becomes (12.8,17.8)-(17.2,22.2)
                // before mapping.
                bounds.set(bounds.centerX() - 2.2f, bounds.centerY() - 2.2f, bounds.centerX() + 2.2f, bounds.centerY() + 2.2f);
                matrix.mapRect(rect, bounds);
                // Drawable bounds are integers, so the mapped rectangle is truncated.
                outletImage.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                outletImage.draw(canvas);
            }
        }
    }

    private Drawable getOutletImage(String type) {
        Drawable drawable = null;
        // "service" gets the service icon; any other type, including null, gets the self-service
        // icon.
        if ("service".equals(type)) {
            if (drawableAccenteService == null) {
                drawableAccenteService = getResources().getDrawable(R.drawable.img_accente_service);
            }
            drawable = drawableAccenteService;
        } else {
            if (drawableAccenteSelfService == null) {
                drawableAccenteSelfService = getResources().getDrawable(R.drawable.img_accente_self_service);
            }
            drawable = drawableAccenteSelfService;
        }

        return drawable;
    }

    private void drawBooths(Canvas canvas) {
        if (booths == null || hall == null) {
            return;
        }
        boolean selected;
        boolean favorite;
        boolean active;
        Path path;
        int fillColor;
        int textColor;

        Matrix matrix = hall.getTransformation();
        for (Booth booth : booths) {
            // Identity comparison, which works because the selection holds an object taken from
            // this same list.
            selected = (mSelectedBooth == booth);
            String type = booth.getType();

            // Only draw booths without a type and special events
            if (TextUtils.isEmpty(type) || "SPECIAL_EVENT".equals(type)) {
                favorite = isFavorite(booth);
                // A favorite booth is drawn as active even if the booth itself is inactive.
                active = (favorite || booth.isActive());

                path = booth.getTransformedPath(matrix);
                if (path != null) {
                    textColor = booth.getTextColor(selected || favorite);

                    // A favorite is filled with the app's primary color unless it is selected, in
                    // which case the booth's own selected fill wins.
                    if (favorite && !selected) {
                        fillColor = primaryColor;
                    } else {
                        fillColor = booth.getFillColor(active, selected);
                    }

                    mPaintFill.setColor(fillColor);
                    canvas.drawPath(path, mPaintFill);

                    // The outline is stroked after the fill so the fill does not cover it.
                    mPaintLine.setColor(booth.getStrokeColor(active));
                    canvas.drawPath(path, mPaintLine);

                    // Draw the booth texts.
                    path.computeBounds(bounds, true);
                    // The bounds are those of the transformed path, so text is placed in the same
                    // space the booth was drawn in.
                    for (Booth.BoothText text : booth.getText()) {
                        drawText(canvas, bounds, text, textColor);
                    }
                }
            }
        }
    }

    /**
     * True if any main exhibitor or exhibitor of the booth is in the favorites list; main
     * exhibitors are checked first.
     */
    private boolean isFavorite(Booth pBooth) {
        if (favorites != null && favorites.size() > 0) {

            List<String> values = pBooth.getMainExhibitor();
            if (values != null) {
                for (String exhibitor : values) {
                    if (favorites.contains(exhibitor)) {
                        return true;
                    }
                }
            }

            values = pBooth.getExhibitor();
            if (values != null) {
                for (String exhibitor : values) {
                    if (favorites.contains(exhibitor)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Places the text baseline relative to the booth bounds with a 2-unit margin and paints a
     * backdrop in the current fill color behind it. Since the text is centered horizontally, w is
     * about half its width.
     */
    private void drawText(Canvas canvas, RectF r, Booth.BoothText boothNumber,
                          int textColor) {
        String value = boothNumber.getValue();
        float textSize = boothNumber.getSize();

        mPaintText.setTextSize(textSize);
        mPaintText.setColor(textColor);
        mPaintText.getTextBounds(value, 0, value.length(), textBounds);
        float w = textBounds.exactCenterX();
        float h = textBounds.exactCenterY();
        float hh = textBounds.height();
        float x, y;

        if (boothNumber.isAlignBottom()) {
            y = r.bottom - 2;
        } else if (boothNumber.isAlignTop()) {
            // The baseline goes one full text height plus 2 below the top edge, so the glyph tops
            // land about 2 units inside the booth.
            y = r.top + hh + 2;
        } else {
            // h is negative for glyphs above the baseline. With bounds top -10 and bottom 0, h is
            // -5, so the baseline sits 5 below center and the text is vertically centered.
            y = r.centerY() - h;
        }

        if (boothNumber.isAlignLeft()) {
            x = r.left + w + 2;
        } else if (boothNumber.isAlignRight()) {
            x = r.right - w - 2;
        } else {
            x = r.centerX();
        }

        // The backdrop spans the text's width and its height above the baseline, in the booth's
        // fill color.
        canvas.drawRect(x - w, y - hh, x + w, y, mPaintFill);
        canvas.drawText(value, x, y, mPaintText);
    }

    public void setBitmap(Bitmap bitmap) {
        // The same instance is ignored, and null is stored without a redraw.
        if (this.bitmap == bitmap) {
            return;
        }

        this.bitmap = bitmap;

        if (this.bitmap != null) {
            invalidate();
        }
    }

    @Override
    protected void onSingleTap(float x, float y) {
        if (hall == null) {
            return;
        }

        Matrix transformation = hall.getTransformation();

        float[] point = new float[]{x, y};

        if (transformation != null) {
            Matrix inverted = new Matrix();
            transformation.invert(inverted);
            // The tap is mapped through the inverse hall transformation into booth and outlet
            // coordinates; without a transformation it is used unchanged.
            inverted.mapPoints(point);
        }

        // Booth and outlet are looked up independently, so either or both may be null.
        setSelectedBooth(getBoothAtPoint(point[0], point[1]), getOutletAtPoint(point[0], point[1]));
    }

    private Booth getBoothAtPoint(float x, float y) {
        if (booths != null) {
            for (Booth booth : booths) {
                // The first hit in list order wins, and VIEW_PORT booths are never selectable.
                if (booth.hitTest(x, y) && !"VIEW_PORT".equals(booth.getType())) {
                    return booth;
                }
            }
        }
        return null;
    }

    private Outlet getOutletAtPoint(float x, float y) {
        if (outlets != null) {
            for (Outlet outlet : outlets) {
                if (outlet.hitTest(x, y)) {
                    return outlet;
                }
            }
        }
        return null;
    }

    private Booth getBoothById(String boothId) {
        if (booths != null && !TextUtils.isEmpty(boothId)) {
            for (Booth booth : booths) {
                // Matches the id, the number or the second number; the first booth in list order
                // wins.
                if (boothId.equals(booth.getId())
                        || boothId.equals(booth.getNumber())
                        || boothId.equals(booth.getNumber2())) {
                    return booth;
                }
            }
        }

        return null;
    }

    public void setOnBoothSelectedListener(OnBoothSelectedListener onBoothSelectedListener) {
        this.onBoothSelectedListener = onBoothSelectedListener;
    }

    public interface OnBoothSelectedListener {

        void onBoothSelected(Booth booth, Outlet outlet);
    }
}
