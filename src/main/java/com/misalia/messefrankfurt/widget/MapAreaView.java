/*
 * Draws an interactive ground plan on top of the zoomable base view: a background bitmap stretched
 * over the visible rect, then every plan area filled, outlined and labelled at the current zoom
 * scale, then a GPS marker whose size does not change with zoom. setHallData supplies the plan and
 * its colors and sizes the zoom content from the plan frame, while setGpsLocation,
 * setSelectedAreas and setBitmap each feed one layer and request a redraw. A single tap looks up
 * the areas at that point through HallData, stores them as the selection and reports their active
 * halls to the listener. The press animation rewrites the shared "hall" fill color over four
 * seconds and invalidates on each step, so hall areas pulse.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.misalia.messefrankfurt.model.Fairground;
import com.misalia.messefrankfurt.model.GroundPlan;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.HallData;
import com.misalia.messefrankfurt.utils.SortUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapAreaView extends ZoomView {

    /**
     * Receives the active halls of all selected areas joined in area order, or null when the
     * selection was set to null.
     */
    public interface OnHallsSelectedListener {

        void onHallsSelected(List<Hall> selectedAreas);
    }

    private HallData hallData;

    private final Paint mPaintBitmap;
    private final Paint mPaintLine;
    private final Paint mPaintFill;
    private final Paint mPaintText;
    private final Paint mPaintPattern;
    /**
     * One repeating stripe shader per fill color, built on first use by getBitmapShader and kept
     * for the life of the view.
     */
    private final HashMap<Integer, BitmapShader> mBitmapShaders;
    /**
     * Display density, used to keep the location marker a fixed size in dp at every zoom level.
     */
    private final float density;

    /**
     * Current selection, where null means nothing is selected; highlighting uses contains, so area
     * equality decides which areas count as selected.
     */
    private List<GroundPlan.Area> mSelectedAreas;
    /**
     * dst and textBounds are scratch rects reused on every draw, so onDraw allocates nothing for
     * them.
     */
    private Rect dst;
    private Rect textBounds;
    private Bitmap bitmap;

    private GroundPlan groundPlan;
    private Location gpsLocation;
    private Float azimuth;

    private OnHallsSelectedListener onHallsSelectedListener;

    private Fairground.ColorData mHallColor;

    /**
     * Side length in pixels of the square tile behind the clearway stripe pattern.
     */
    private static final int PATTERN_WIDTH = 6;
    private int primaryColor;
    /**
     * Marker arrow in unscaled pixels, built on the first location draw and reused after that.
     */
    private Path arrowPath;

    /**
     * Stores the selection, notifies the listener synchronously and redraws. Halls of all areas
     * are appended without removing duplicates; a null list gives a null callback argument and an
     * empty list an empty one. The listener fires even when the selection has not changed.
     */
    public void setSelectedAreas(List<GroundPlan.Area> areas) {
        mSelectedAreas = areas;
        if (onHallsSelectedListener != null) {
            List<Hall> selectedHalls = null;
            if (mSelectedAreas != null) {
                selectedHalls = new ArrayList<>();
                for (GroundPlan.Area area : mSelectedAreas) {
                    selectedHalls.addAll(area.getActiveHalls());
                }
            }
            onHallsSelectedListener.onHallsSelected(selectedHalls);
        }
        invalidate();
    }

    public void setGpsLocation(Location gpsLocation, Float azimuth) {
        this.gpsLocation = gpsLocation;
        this.azimuth = azimuth;
        invalidate();
    }

    /**
     * Also derives groundPlan, which drawAreas and drawLocation depend on, and sizes the zoom
     * content to the plan frame. No redraw is requested here, and without a frame the previous
     * size stays.
     */
    public void setHallData(HallData hallData, int primaryColor) {
        this.hallData = hallData;
        this.primaryColor = primaryColor;
        groundPlan = hallData != null ? hallData.getGroundPlan() : null;
        final GroundPlan.Frame frame = groundPlan != null ? groundPlan.getFrame() : null;
        if (frame != null) {
            setSize(frame.getWidth(), frame.getHeight());
        }
    }

    public MapAreaView(Context context) {
        this (context, null);
    }

    public MapAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density is read once; the marker radius is density * 8, e.g. 16 px at density 2.
        final DisplayMetrics metrics = SortUtils.getDisplayMetrics(context);
        density = metrics.density;
        dst = new Rect();
        textBounds = new Rect();

        mPaintBitmap = new Paint();
        mPaintBitmap.setAntiAlias(true);
        mPaintBitmap.setFilterBitmap(true);
        mPaintBitmap.setDither(true);

        mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeWidth(1f);
        mPaintLine.setColor(0xffff0000);

        mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFill.setAntiAlias(true);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xff0000ff);

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setAntiAlias(true);
        mPaintText.setFakeBoldText(true);
        mPaintText.setTextAlign(Paint.Align.CENTER);

        mBitmapShaders = new HashMap<>();
        mPaintPattern = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Cache lookup keyed by ARGB color; on a miss a 6x6 tile is built and wrapped in a shader that
     * repeats it in both directions.
     */
    private BitmapShader getBitmapShader(int color) {
        BitmapShader shader = mBitmapShaders.get(color);
        if (shader == null) {
            shader = new BitmapShader(makeFillPattern(color), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mBitmapShaders.put(color, shader);
        }
        return shader;
    }

    private Bitmap makeFillPattern(int color) {
        final Bitmap bmp = Bitmap.createBitmap(PATTERN_WIDTH, PATTERN_WIDTH, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(bmp);
        // Clears the tile to fully transparent, so only the stripes are painted and whatever lies
        // below shows between them.
        c.drawColor(0);
        final Paint paint = new Paint();
        paint.setColor(color);
        // Diagonal from bottom-left to top-right, drawn one pixel past the tile at each end so it
        // reaches both edges; the repeated tiles join these into continuous stripes with a 6 px
        // period.
        c.drawLine(-1, PATTERN_WIDTH, PATTERN_WIDTH, -1, paint);
        c.drawLine(0, PATTERN_WIDTH + 5, PATTERN_WIDTH + 5, 0, paint);
        return bmp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getDrawingRect includes the scroll offset, so the background is stretched over the part
        // of the view that is visible right now. A recycled bitmap is skipped because Canvas
        // throws when asked to draw one.
        if (bitmap != null && !bitmap.isRecycled()) {
            getDrawingRect(dst);
            canvas.drawBitmap(bitmap, null, dst, mPaintBitmap);
        }
        // Areas are stored in plan units and so are drawn through a scaled canvas. The marker is
        // drawn after restore, with only its position scaled by hand, so its size stays constant
        // in pixels.
        canvas.save();
        final float scale = getScale();
        canvas.scale(scale, scale);
        drawAreas(canvas);
        canvas.restore();
        drawLocation(canvas);
    }

    private void drawLocation(Canvas canvas) {
        final float radius = density * 8f;
        if (gpsLocation != null && groundPlan != null) {
            final PointF p = groundPlan.locationToPoint(gpsLocation);
            if (p != null) {
                final float scale = getScale();
                final float x = p.x * scale;
                final float y = p.y * scale;
                final float accuracy = gpsLocation.getAccuracy();
                // Accuracy halo in primary color with alpha forced to 0x40, about 25%. Its radius
                // is accuracy times scale but at least twice the dot radius, e.g. 32 px at density
                // 2.
                mPaintFill.setColor(0x40000000 | (primaryColor & 0x00ffffff));
                canvas.drawCircle(x, y, Math.max(accuracy * scale, radius * 2), mPaintFill);
                // A white ring 1.3 times the dot radius, with the solid dot on top. mPaintFill
                // keeps primaryColor afterwards, and the arrow below is drawn with that color.
                mPaintFill.setColor(0xffffffff);
                canvas.drawCircle(x, y, radius * 1.3f, mPaintFill);
                mPaintFill.setColor(primaryColor);
                canvas.drawCircle(x, y, radius, mPaintFill);


                if (arrowPath == null) {
                    arrowPath = new Path();
                    // Triangle 1.2 radius wide with its base on y = 0 and its apex one radius
                    // above that; after the translate below, the base sits on the edge of the
                    // white ring.
                    arrowPath.moveTo(-radius * 0.6f, 0);
                    arrowPath.lineTo(0, -radius);
                    arrowPath.lineTo(radius * 0.6f, 0);
                    arrowPath.close();
                }

                if (azimuth != null) {
                    canvas.save();
                    // Rotation is about the dot center, so azimuth 0 points the arrow straight up
                    // and positive degrees turn it clockwise; a null azimuth draws no arrow.
                    canvas.rotate(azimuth, x, y);
                    canvas.translate(x, y - radius * 1.3f);
                    canvas.drawPath(arrowPath, mPaintFill);
                    canvas.restore();
                }
            }
        }
    }

    private void drawAreas(Canvas canvas) {
        if (groundPlan != null) {
            final List<GroundPlan.Area> areas = groundPlan.getAreas();
            for (GroundPlan.Area area : areas) {

                // Clearway areas are painted with the striped shader and every other type with a
                // solid fill. hallData is used without a null check because groundPlan is non-null
                // only when hallData was.
                final boolean clearway = "clearway".equals(area.getType());
                final boolean available = hallData.isAreaEnabled(area);
                final boolean selected = isAreaSelected(area);
                final Fairground.ColorData colors = getFairgroundColor(area.getType());

                mPaintLine.setColor(colors.getBorderColor(available));
                if (clearway) {
                    mPaintPattern.setShader(getBitmapShader(colors.getFillColor(available, selected)));
                } else {
                    mPaintFill.setColor(colors.getFillColor(available, selected));
                }
                mPaintText.setColor(colors.getTextColor(available, selected));

                List<Path> paths = area.getDrawPaths();
                // Fill first, then border, so the outline stays visible over the fill.
                for (Path path : paths) {
                    canvas.drawPath(path, clearway ? mPaintPattern : mPaintFill);
                    canvas.drawPath(path, mPaintLine);
                }

                List<GroundPlan.AreaText> texts = area.getText();
                for (GroundPlan.AreaText t : texts) {
                    final String text = t.getText();
                    mPaintText.setTextSize(t.getSize());
                    mPaintText.getTextBounds(text, 0, text.length(), textBounds);
                    final float r = t.getRotate();
                    final float x = t.getX(), y = t.getY();
                    canvas.save();
                    // Rotation is stored in radians and applied about the text anchor.
                    // exactCenterY of the bounds is negative because glyphs sit above the
                    // baseline, so shifting by its negation centers the text on y; bounds top -20
                    // and bottom 4 give a center of -8 and a shift of 8 px down.
                    canvas.rotate((float) Math.toDegrees(r), x, y);
                    canvas.translate(0, -textBounds.exactCenterY());
                    canvas.drawText(text, x, y, mPaintText);
                    canvas.restore();
                }
            }
        }
    }

    private Fairground.ColorData getFairgroundColor(String type) {
        return hallData != null ? hallData.getColor(type) : null;
    }

    private boolean isAreaSelected(GroundPlan.Area area) {
        return mSelectedAreas != null && mSelectedAreas.contains(area);
    }

    /**
     * Only a new non-null image triggers a redraw; passing null leaves the old frame on screen
     * until something else invalidates.
     */
    public void setBitmap(Bitmap image) {
        if (bitmap != image) {
            bitmap = image;
            if (bitmap != null) {
                invalidate();
            }
        }
    }

    /**
     * Hit testing is left to HallData, using the coordinates ZoomView passes in; a null result
     * clears the selection through setSelectedAreas.
     */
    @Override
    protected void onSingleTap(float x, float y) {
        if (hallData != null) {
            setSelectedAreas(hallData.getAreasAtPoint(x, y));
        }
    }

    public void setOnHallsSelectedListener(OnHallsSelectedListener listener) {
        onHallsSelectedListener = listener;
    }

    /**
     * Each call starts an independent runner; a call made while one is running lets both write the
     * same hall color until each ends.
     */
    public void startPressAnimation() {
        final PressAnimation animation = new PressAnimation();
        animation.start(50);
    }

    private class PressAnimation implements Runnable {

        private long startTime;
        private long delay;
        private double blendRatio;
        private float progress;
        private Handler handler;
        private int steps;
        private int colorStart;
        private int colorEnd;
        private int blendedColor;

        /**
         * Resets the hall colors, then takes the enabled and disabled fill colors as the two ends
         * of the blend. The Handler binds to the calling thread's Looper, so this must run on a
         * thread that has one. Nothing is scheduled when no "hall" colors exist.
         */
        public void start(long delay) {
            blendRatio = 1f;
            progress = 0f;
            startTime = System.currentTimeMillis();
            this.delay = delay;
            final Fairground.ColorData colorData = getFairgroundColor("hall");
            if (colorData != null) {
                colorData.reset();
                colorStart = colorData.getFillColor(true, false);
                colorEnd = colorData.getFillColor(false, false);
                handler = new Handler();
                handler.postDelayed(this, delay);
            }
        }

        @Override
        public void run() {
            // Each step re-posts itself with the same delay until four seconds have passed, then
            // restores the original colors. Every step invalidates so the areas pick up the new
            // fill.
            final Fairground.ColorData colorData = getFairgroundColor("hall");
            if (colorData != null) {
                // Progress t runs from 0 to 1 over 4000 ms, and blendRatio = 7t. During the first
                // seventh (about 571 ms) sin eases the weight from 0 to 1. After that (cos((blendRatio -
                // 1)π) + 2) / 3 swings between 1 and 1/3 three times and ends at 1 when blendRatio = 7.
                progress = (float)(System.currentTimeMillis() - startTime) / 4000f;
                if (progress < 1) {
                    blendRatio = progress * 7f;
                    if (blendRatio < 1) {
                        blendRatio = Math.sin(blendRatio * Math.PI / 2f);
                    } else {
                        blendRatio = (Math.cos((blendRatio - 1) * Math.PI) + 2) / 3f;
                    }
                    blendedColor = TintUtils.blendColors(colorStart, colorEnd, (float)blendRatio);
                    colorData.setFillColor(blendedColor);
                    handler.postDelayed(this, delay);
                } else {
                    colorData.reset();
                }
                invalidate();
            }
        }
    }
}
