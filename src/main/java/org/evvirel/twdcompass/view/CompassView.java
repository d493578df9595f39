/*
 * Draws a compass rose with a turning needle and a tilt bubble. When the view gets a size, rebuild
 * computes a CompassLayout and prerenders the rings, ticks, north/south pointers and direction
 * labels into an RGB_565 backBuffer. Each onDraw rotates that bitmap by the negative azimuth, then
 * draws the tilt bubble and the needle on top. Until the first azimuth arrives, onDraw draws only
 * the bare dial and skips the needle. The setters only store values; the azimuth and declination
 * setters also post a redraw.
 */
package org.evvirel.twdcompass.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.ubiris.twdcompass.R;

import androidx.core.content.res.ResourcesCompat;

public class CompassView extends View {

    /**
     * scaledDensity includes the user's font scale, so every size below grows with the system text
     * size.
     */
    private final float density;

    /**
     * Single Path reused by every drawing step through getPath, so drawing allocates no new paths.
     */
    private Path path = new Path();

	/**
	 * Reused each frame to rotate backBuffer around the center.
	 */
	private final Matrix rotationMatrix = new Matrix();
	/**
	 * NaN means no reading yet: a NaN azimuth makes onDraw draw the plain dial and hides the
	 * needle, and a NaN roll or pitch hides the tilt bubble.
	 */
	private float azimuth = Float.NaN;
	private double roll = Double.NaN;
	private double pitch = Double.NaN;

    /**
     * Recomputed in rebuild on every size change; all draw methods read it, so none may run before
     * the first onSizeChanged.
     */
    private CompassLayout layout;

	/**
	 * Prerendered dial, pointers and labels at the current view size; null when the view has a
	 * zero width or height.
	 */
	protected Bitmap backBuffer;

	private Paint ringPaint;

    private Paint northFillPaint; // Red
    private Paint northStrokePaint; // Light red
    private Paint southFillPaint; // Blue
    private Paint southStrokePaint; // Light blue

    private Paint headingTextPaint;
    private Paint labelTextPaint;
    private Paint shadowPaint;
    private Paint shadowStrokePaint;

    private Paint needleLeftPaint;
    private Paint needleRightPaint;
    private Paint needleLowerLeftPaint;
    private Paint needleLowerRightPaint;

    private Paint pivotPaint;
    private Paint tiltPaint;
	/**
	 * Degrees added to the azimuth for the needle only; it stays 0 until set.
	 */
	private float magneticDeclination;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.scaledDensity;
        initPaints();
    }

    /**
     * Rectangle edges in pixels; the layout uses one for the square around each ring.
     */
    class Bounds {
        float left, top, right, bottom;
        Bounds(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Pixel point; polarPoint truncates its coordinates toward zero.
     */
    class IntPoint {
        int x, y;
        IntPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Pixel geometry derived from the view size and density. For width 400 and density 2:
     * outerRadius = 200 - 60 = 140, middleRadius ≈ 93.3, innerRadius ≈ 46.7, labelRadius = 160 and
     * pivotRadius = 12.
     */
    class CompassLayout {
        IntPoint center;

        float outerRadius;
        float middleRadius;
        float innerRadius;
        int labelRadius;
        float pivotRadius;

        Bounds innerBounds;
        Bounds middleBounds;
        Bounds outerBounds;

        float tailOffset;
        float tickInset;
        float needleLength;
        float needleHalfWidth;

        CompassLayout(int width, int height, float density) {

            // Integer division: a width of 401 puts the center at x 200.
            center = new IntPoint(width / 2, height / 2);

            // The padding below is for needle
            outerRadius = (width / 2) - 30.0f * density;
            // The middle and inner rings sit at two thirds and one third of the outer radius. Only
            // the width enters the radii; the height only places the center.
            middleRadius = outerRadius * 2.0f / 3.0f;
            innerRadius = outerRadius / 3.0f;
            // Labels sit 10 scaled pixels outside the outer ring, inside the 30-pixel padding.
            labelRadius = (int)(outerRadius + 10.0f * density);
            pivotRadius = 6.0f * density;

            innerBounds = new Bounds(
                    center.x - innerRadius, center.y - innerRadius,
                    center.x + innerRadius, center.y + innerRadius);

            middleBounds = new Bounds(
                    center.x - middleRadius, center.y - middleRadius,
                    center.x + middleRadius, center.y + middleRadius);

            outerBounds = new Bounds(
                    center.x - outerRadius, center.y - outerRadius,
                    center.x + outerRadius, center.y + outerRadius);

            // tailOffset is the half-width of the turning needle at the pivot. needleLength and
            // needleHalfWidth size the fixed top marker and the pointer tips on the dial.
            tailOffset = 10.0f * density;
            tickInset = 5.0f * density;
            needleLength = 20.0f * density;
            needleHalfWidth = 12.0f * density;
        }

    }

	/**
	 * postInvalidate queues a redraw and may be called off the UI thread, such as from a sensor
	 * callback.
	 */
	public void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
        postInvalidate();
	}

	public void setMagneticDeclination(float magneticDeclination) {
		this.magneticDeclination = magneticDeclination;
		postInvalidate();
	}

    /**
     * Converts a compass bearing to screen coordinates: 0 degrees points up and angles grow
     * clockwise. Angle 0 gives rad 90°, so (center.x, center.y - radius); angle 90 gives rad 0, so
     * (center.x + radius, center.y). y is subtracted because screen y grows downward.
     */
    private IntPoint polarPoint(IntPoint center, int radius, float angle) {
        double rad = Math.toRadians(-angle + 90.0f);
        return new IntPoint(
                center.x + (int) (radius * Math.cos(rad)),
                center.y - (int) (radius * Math.sin(rad)));
    }

    /**
     * All sizes scale with density. Alpha bytes below 0xff make the pointer strokes, shadow
     * marker, needle halves and tilt bubble partly see-through.
     */
    private void initPaints() {
        ringPaint = new Paint();
        ringPaint.setColor(0xff606060);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3.0f * density);

        northFillPaint = new Paint();
        northFillPaint.setStrokeCap(Paint.Cap.BUTT);
        northFillPaint.setColor(Color.RED);
        northFillPaint.setAntiAlias(true);
        northFillPaint.setStyle(Paint.Style.FILL);

        northStrokePaint = new Paint();
        northStrokePaint.setStrokeCap(Paint.Cap.BUTT);
        northStrokePaint.setColor(0x80ff0000);
        northStrokePaint.setAntiAlias(true);
        northStrokePaint.setStyle(Paint.Style.STROKE);
        northStrokePaint.setStrokeWidth(3.0f * density);

        southFillPaint = new Paint();
        southFillPaint.setStrokeCap(Paint.Cap.BUTT);
        southFillPaint.setColor(Color.BLUE);
        southFillPaint.setAntiAlias(true);
        southFillPaint.setStyle(Paint.Style.FILL);

        southStrokePaint = new Paint();
        southStrokePaint.setStrokeCap(Paint.Cap.BUTT);
        southStrokePaint.setColor(0x800000ff);
        southStrokePaint.setAntiAlias(true);
        southStrokePaint.setStyle(Paint.Style.STROKE);
        southStrokePaint.setStrokeWidth(3.0f * density);

        labelTextPaint = new Paint();
        labelTextPaint.setColor(0xffcccccc);
        labelTextPaint.setAntiAlias(true);
        labelTextPaint.setTextSize(14.0f * density);
        labelTextPaint.setTextAlign(Paint.Align.CENTER);

        headingTextPaint = new Paint();
        headingTextPaint.setColor(Color.YELLOW);
        headingTextPaint.setAntiAlias(true);
        headingTextPaint.setTextSize(24.0f * density);
        headingTextPaint.setTextAlign(Paint.Align.CENTER);

        shadowPaint = new Paint();
        shadowPaint.setColor(0xccffffff);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.FILL);

        shadowStrokePaint = new Paint();
        shadowStrokePaint.setStrokeCap(Paint.Cap.BUTT);
        shadowStrokePaint.setColor(0xccffffff);
        shadowStrokePaint.setAntiAlias(true);
        shadowStrokePaint.setStyle(Paint.Style.STROKE);
        shadowStrokePaint.setStrokeWidth(3.0f * density);

        needleLeftPaint = new Paint();
        needleLeftPaint.setColor(0xccff0000);
        needleLeftPaint.setAntiAlias(true);
        needleLeftPaint.setStyle(Paint.Style.FILL);

        needleRightPaint = new Paint();
        needleRightPaint.setColor(0xcc800000);
        needleRightPaint.setAntiAlias(true);
        needleRightPaint.setStyle(Paint.Style.FILL);

        needleLowerLeftPaint = new Paint();
        needleLowerLeftPaint.setColor(0xccffffff);
        needleLowerLeftPaint.setAntiAlias(true);
        needleLowerLeftPaint.setStyle(Paint.Style.FILL);

        needleLowerRightPaint = new Paint();
        needleLowerRightPaint.setColor(0xcc808080);
        needleLowerRightPaint.setAntiAlias(true);
        needleLowerRightPaint.setStyle(Paint.Style.FILL);

        pivotPaint = new Paint();
        pivotPaint.setColor(0xff000000);
        pivotPaint.setAntiAlias(true);
        pivotPaint.setStyle(Paint.Style.FILL);

        tiltPaint = new Paint();
        tiltPaint.setColor(0xa0a0a0ff);
        tiltPaint.setAntiAlias(true);
        tiltPaint.setStyle(Paint.Style.FILL);
    }

    private void drawTiltIndicator(Canvas canvas) {

        // Skip if we don't have tilt data
        if (Double.isNaN(roll) || Double.isNaN(pitch)) return;

        // Roll moves the bubble against x and pitch moves it along y, each up to outerRadius at 90
        // degrees. A raised edge gives a negative angle, so the bubble moves towards it.
        float dx = (float)(layout.outerRadius * Math.sin(Math.toRadians(roll)));
        float cx = layout.center.x - dx;

        float dy = (float)(layout.outerRadius * Math.sin(Math.toRadians(pitch)));
        float cy = layout.center.y + dy;

        // The bubble shrinks as it moves off center: radius = innerRadius * sqrt(1 - distance /
        // outerRadius). With roll 30 and pitch 0, dx = 0.5 * outerRadius, so the bubble moves left
        // by that much and its radius is innerRadius * sqrt(0.5), about 0.71 * innerRadius.
        float distanceFromCenter = (float)Math.sqrt(dx * dx + dy * dy);
        canvas.drawCircle(cx, cy,
                (float) (layout.innerRadius * Math.sqrt(1.0f - distanceFromCenter / layout.outerRadius)),
                tiltPaint);
    }

    /**
     * Draws the three rings and a vertical and horizontal cross that stops tickInset short of the
     * outer ring. It also draws short ticks every 45 degrees crossing each ring.
     */
    private void drawDial(Canvas canvas) {

        // Draw three circles
        canvas.drawCircle(layout.center.x, layout.center.y, layout.outerRadius, ringPaint);
        canvas.drawCircle(layout.center.x, layout.center.y, layout.middleRadius, ringPaint);
        canvas.drawCircle(layout.center.x, layout.center.y, layout.innerRadius, ringPaint);

        // Draw vertical and horizontal endpoints
        canvas.drawLine(
                layout.center.x, layout.outerBounds.top + layout.tickInset,
                layout.center.x, layout.outerBounds.bottom - layout.tickInset, ringPaint);

        canvas.drawLine(
                layout.outerBounds.left + layout.tickInset, layout.center.y,
                layout.outerBounds.right - layout.tickInset, layout.center.y, ringPaint);

        // Each tick spans its ring radius ± tickInset, truncated to int; with density 2 and
        // outerRadius 140, the outer ticks run from radius 130 to 150.
        int innerStartRadius = (int)(layout.innerRadius - layout.tickInset);
        int innerEndRadius = (int)(layout.innerRadius + layout.tickInset);

        int middleStartRadius = (int)(layout.middleRadius - layout.tickInset);
        int middleEndRadius = (int)(layout.middleRadius + layout.tickInset);

        int outerStartRadius = (int)(layout.outerRadius - layout.tickInset);
        int outerEndRadius = (int)(layout.outerRadius + layout.tickInset);

        // Draw angular endpoints
        for (int i = 0; i < 360; i += 45) {
            drawTick(canvas, layout.center, innerStartRadius, innerEndRadius, i, ringPaint);
            drawTick(canvas, layout.center, middleStartRadius, middleEndRadius, i, ringPaint);
            drawTick(canvas, layout.center, outerStartRadius, outerEndRadius, i, ringPaint);
        }
    }

    // Draw needle assuming magnetic north
    private void drawNeedle(Canvas canvas) {
        // Without an azimuth neither the needle nor the fixed top marker is drawn.
        if (Float.isNaN(azimuth)) return;

        // Drawn before the rotation, so the marker keeps pointing to the top of the view as a
        // heading reference.
        drawNorthMarker(canvas);

        // Rotate compass to expected north
        canvas.save();
        // Canvas.rotate turns clockwise for positive angles. Azimuth 30 with declination -4
        // rotates the needle by -26 degrees.
        canvas.rotate(
                -(azimuth + magneticDeclination),
                layout.center.x, layout.center.y);

        // The dial bitmap turns by -azimuth while the needle turns by -(azimuth +
        // magneticDeclination), so the needle differs from the dial's N by the declination; with
        // declination 0 they line up.
        Path pointer = getPath();

        // Upper needle
        {
            // Upper left part
            {
                // Each needle half is two triangles meeting on the center line, filled in a
                // lighter and a darker shade; the upper tip reaches the middle ring.
                pointer.moveTo(layout.center.x, layout.middleBounds.top);
                pointer.lineTo(layout.center.x, layout.center.y);
                pointer.lineTo(layout.center.x - layout.tailOffset, layout.center.y);
                pointer.close();
                canvas.drawPath(pointer, needleLeftPaint);
                pointer.reset();
            }

            // Upper right part
            {
                pointer.moveTo(layout.center.x, layout.middleBounds.top);
                pointer.lineTo(layout.center.x + layout.tailOffset, layout.center.y);
                pointer.lineTo(layout.center.x, layout.center.y);
                pointer.close();
                canvas.drawPath(pointer, needleRightPaint);
                pointer.reset();
            }
        }

        // Lower needle
        {
            // Lower left part
            {
                // The lower half reaches the middle ring at the bottom, in white and gray shades.
                pointer.moveTo(layout.center.x, layout.middleBounds.bottom);
                pointer.lineTo(layout.center.x, layout.center.y);
                pointer.lineTo(layout.center.x - layout.tailOffset, layout.center.y);
                pointer.lineTo(layout.center.x, layout.middleBounds.bottom);
                pointer.close();
                canvas.drawPath(pointer, needleLowerLeftPaint);
                pointer.reset();
            }

            // Lower right part
            {
                pointer.moveTo(layout.center.x, layout.middleBounds.bottom);
                pointer.lineTo(layout.center.x + layout.tailOffset, layout.center.y);
                pointer.lineTo(layout.center.x, layout.center.y);
                pointer.lineTo(layout.center.x, layout.middleBounds.bottom);
                pointer.close();
                canvas.drawPath(pointer, needleLowerRightPaint);
            }
        }

        // Restores the unrotated canvas; the pivot then covers the point where all four triangles
        // meet.
        canvas.restore();
        canvas.drawCircle(layout.center.x, layout.center.y, layout.pivotRadius, pivotPaint);
    }

    // Draw direction labels
    private void drawLabels(Canvas canvas) {
        // i runs 0, 90, 180 and 270. The cardinal names use the large yellow heading paint, and
        // the names 45 degrees further use the smaller grey label paint.
        for (int i = 0; i < 360; i += 90) {
            drawLabel(canvas, layout.center, layout.labelRadius, i, getDirectionName(i), headingTextPaint);
            drawLabel(canvas, layout.center, layout.labelRadius, i + 45, getDirectionName(i + 45), labelTextPaint);
        }
    }

    /**
     * Fixed marker at the top of the view: a filled triangle from the outer ring top down by
     * needleLength, then a line from its base to the outer ring bottom.
     */
    private void drawNorthMarker(Canvas canvas) {
        float centerX = layout.center.x;
        float startY = layout.outerBounds.top;
        float endY = layout.outerBounds.bottom;
        float topY = startY + layout.needleLength;

        // Upper needle
        Path pointer = getPath();
        pointer.moveTo(centerX, startY);
        pointer.lineTo(centerX + layout.needleHalfWidth, topY);
        pointer.lineTo(centerX - layout.needleHalfWidth, topY);
        pointer.close();
        canvas.drawPath(pointer, shadowPaint);

        // Lower needle
        pointer.reset();
        pointer.moveTo(centerX, topY);
        pointer.lineTo(centerX, endY);
        canvas.drawPath(pointer, shadowStrokePaint);
    }

    /**
     * Returns the shared path cleared, so each caller starts empty; a caller must finish with it
     * before another drawing step takes it.
     */
    private Path getPath() {
        if (path != null) {
            path.reset();
        }
        return path;
    }

    /**
     * Rotating by the bearing around the label's own point turns each label so its top faces
     * outward. E at 90 degrees is drawn turned a quarter clockwise.
     */
    private void drawLabel(Canvas canvas, IntPoint center, int radius, float angle, String text, Paint paint) {
        canvas.save();
        IntPoint labelCenter = polarPoint(center, radius, angle);
        canvas.rotate(angle, labelCenter.x, labelCenter.y);
        canvas.drawText(text, labelCenter.x, labelCenter.y, paint);
        canvas.restore();
    }

    /**
     * Draws a radial segment from radiusFrom to radiusTo along one bearing.
     */
    private void drawTick(Canvas canvas, IntPoint origin, int radiusFrom, int radiusTo, float angle, Paint paint) {
        IntPoint p1 = polarPoint(origin, radiusFrom, angle);
        IntPoint p2 = polarPoint(origin, radiusTo, angle);

        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
    }

	/**
	 * Baked into backBuffer: the red half points to the top of the outer ring, and the same shape
	 * rotated 180 degrees gives the blue half pointing down, so both turn with the dial.
	 */
	private void drawNeedles(Canvas canvas) {

		drawNeedleHalf(canvas, northFillPaint, northStrokePaint);

        canvas.save();
        canvas.rotate(180.0f, layout.center.x, layout.center.y);
        drawNeedleHalf(canvas, southFillPaint, southStrokePaint);
        canvas.restore();

	}

    /**
     * Draws the tip triangle at the outer ring top and a stroke from its base to the center.
     */
    private void drawNeedleHalf(Canvas canvas, Paint fillPaint, Paint strokePaint) {

        float centerX = layout.center.x;
        float centerY = layout.center.y;
        float startY = layout.outerBounds.top;
        float topY = startY + layout.needleLength;

        // Upper needle
        Path pointer = getPath();
        pointer.moveTo(centerX, startY);
        pointer.lineTo(centerX + layout.needleHalfWidth, topY);
        pointer.lineTo(centerX - layout.needleHalfWidth, topY);
        pointer.close();
        canvas.drawPath(pointer, fillPaint);

        // Lower needle
        pointer.reset();
        pointer.moveTo(centerX, topY);
        pointer.lineTo(centerX, centerY);
        canvas.drawPath(pointer, strokePaint);
    }

	/**
	 * Maps a bearing to one of eight names by 45-degree sectors centered on each direction: 45
	 * gives north-east and 180 gives south. Both values below 22.5 and from 337.5 up give north,
	 * and negative input also falls into the first branch.
	 */
	public String getDirectionName(float a) {
		if (a < 22.5) {
			return getContext().getString(R.string.north);
		} else if (a < 67.5) {
			return getContext().getString(R.string.north_east);
		} else if (a < 112.5) {
			return getContext().getString(R.string.east);
		} else if (a < 157.5) {
			return getContext().getString(R.string.south_east);
		} else if (a < 202.5) {
			return getContext().getString(R.string.south);
		} else if (a < 247.5) {
			return getContext().getString(R.string.south_west);
		} else if (a < 292.5) {
			return getContext().getString(R.string.west);
		} else if (a < 337.5) {
			return getContext().getString(R.string.north_west);
		} else {
			return getContext().getString(R.string.north);
		}
	}

	/**
	 * Stores the angles only; they appear at the next redraw, such as one posted by setAzimuth.
	 */
	public void setTiltAngles(double roll, double pitch) {
        this.roll = roll;
        this.pitch = pitch;
	}

	@Override
	protected void finalize() throws Throwable {
		// recycle releases the bitmap's pixel memory without waiting for the bitmap object to be
		// collected.
		if (backBuffer != null) {
			backBuffer.recycle();
		}
		super.finalize();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Skip heavy painting if we don't have azimuth yet
		if (!Float.isNaN(azimuth)) {
            // With a zero-sized view there is no buffer, so only the tilt bubble and needle
            // appear.
            if (backBuffer != null) {
                rotationMatrix.reset();
                // Rotating by -azimuth around the center turns the rose counterclockwise; at
                // azimuth 30 the dial's N sits 30 degrees left of the top.
                rotationMatrix.postRotate(-azimuth, layout.center.x, layout.center.y);
                canvas.drawBitmap(backBuffer, rotationMatrix, null);
            }
        } else {
            // Without an azimuth only the plain dial is drawn live; the prerendered pointers and
            // labels are not shown.
            drawDial(canvas);
        }

        // Draw tilt indicator
        drawTiltIndicator(canvas);
        // and the needle
        drawNeedle(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		// Layout and buffer are rebuilt on every size change, before the view is drawn at that
		// size.
		rebuild(w, h);
	}

    private void rebuild(int w, int h) {

        layout = new CompassLayout(w, h, density);

		// Rebuild backBuffer
		if (backBuffer != null) {
			// Frees the old bitmap before it is replaced.
			backBuffer.recycle();
		}
		// Bitmap.createBitmap rejects a zero width or height, so a collapsed view keeps no buffer.
		// RGB_565 has no alpha, so the background color is filled in first.
		if (w == 0 || h == 0) {
			backBuffer = null;
			return;
		}
		backBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(backBuffer);
		canvas.drawColor(ResourcesCompat.getColor(getResources(), R.color.colorCompassBackground, null));

        // Draw all
		drawDial(canvas);
		// The pointers go over the dial, and the labels go last, on top of both.
		drawNeedles(canvas);
        drawLabels(canvas);
	}

}
