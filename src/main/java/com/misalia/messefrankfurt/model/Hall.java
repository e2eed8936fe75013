package com.misalia.messefrankfurt.model;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

/**
 * A hall of the fairground from hall_data.json. Unless set otherwise its section is its id, so
 * halls sort by the fair's hall sort order; the title is set from the hall name after loading.
 */
public class Hall extends AbstractBaseModel {

    public static final String TAG = "Hall";

    private String id;
    private HallPlan plan;
    private transient String title;

    @Override
    public String getId() {
        return id;
    }

    public HallPlan getPlan() {
        return plan;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDisplayTitle() {
        return title != null ? title : id;
    }

    @Override
    public String getSection() {
        String section = super.getSection();
        return section != null ? section : id;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    /**
     * Maps plan coordinates to display coordinates; the identity without a plan.
     */
    public Matrix getTransformation() {
        return plan != null ? plan.getTransformation() : new Matrix();
    }

    public void updateViewPort(List<PointF> path) {
        if (plan != null) {
            plan.updateViewPort(path);
        }
    }

    /**
     * The background image of a hall and where it lies: x, y, width and height in plan
     * coordinates. scale is display units per plan unit. The view port, the part of the plan that
     * is shown, is the background frame unless VIEW_PORT booths set it.
     */
    public static class HallPlan {

        private String background;
        private float x;
        private float y;
        private float width;
        private float height;
        private float scale = 1;

        private transient RectF viewPort;
        private transient Matrix transformation;

        public String getBackgroundUrl(String baseUrl) {
            return background != null ? (baseUrl != null ? baseUrl : "") + background : null;
        }

        private RectF getViewPort() {
            return viewPort != null ? viewPort : new RectF(x, y, x + width, y + height);
        }

        /**
         * Moves the view port's top left corner to the origin and scales.
         */
        Matrix getTransformation() {
            if (transformation == null) {
                RectF port = getViewPort();
                transformation = new Matrix();
                transformation.setTranslate(-port.left, -port.top);
                transformation.postScale(scale, scale);
            }
            return transformation;
        }

        /**
         * The view port grows to cover the path; the first path replaces the background frame.
         */
        void updateViewPort(List<PointF> path) {
            if (path != null && !path.isEmpty()) {
                RectF bounds = new RectF(path.get(0).x, path.get(0).y, path.get(0).x, path.get(0).y);
                for (PointF point : path) {
                    bounds.union(point.x, point.y);
                }
                if (viewPort == null) {
                    viewPort = bounds;
                } else {
                    viewPort.union(bounds);
                }
                transformation = null;
            }
        }

        /**
         * Where the background image is drawn, in display coordinates.
         */
        public RectF getBackgroundFrame() {
            RectF frame = new RectF();
            getTransformation().mapRect(frame, new RectF(x, y, x + width, y + height));
            return frame;
        }

        public PointF getDisplaySize() {
            RectF port = getViewPort();
            return new PointF(port.width() * scale, port.height() * scale);
        }
    }
}
