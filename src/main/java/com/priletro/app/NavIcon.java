/*
 * Draws small stroked line icons picked by the kind string, each laid out on a 24 by 24 grid that
 * draw stretches to the drawable's current bounds. The constructor sets the colour, a round-capped
 * stroke style and square bounds of the given size. Alpha and colour filter changes go to the same
 * paint and request a redraw.
 */
package com.priletro.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class NavIcon extends Drawable {
    final String kind;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final int size;

    public NavIcon(String kind, int color, int size) {
        this.kind = kind;
        this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units because the canvas is scaled before drawing, so at a size of
        // 48 the factor is 2 and strokes come out 3.6 pixels wide.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Default bounds let the icon draw at its own size without the caller setting bounds; a
        // later setBounds call replaces them and draw scales to match.
        setBounds(0, 0, size, size);
    }

    public void draw(Canvas canvas) {
        // The save and restore pair keeps the translate and scale from leaking into the caller's
        // later drawing on the same canvas.
        canvas.save();
        Rect bounds = getBounds();
        canvas.translate(bounds.left, bounds.top);
        // For bounds 36 pixels wide the factor is 36 / 24 = 1.5, so grid point 16 lands at 24
        // pixels from the left edge.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        if (kind.equals("video")) {
            canvas.drawRoundRect(2, 6, 16, 18, 2, 2, paint);
            Path path = new Path();
            path.moveTo(16, 10);
            path.lineTo(22, 7);
            path.lineTo(22, 17);
            path.lineTo(16, 14);
            canvas.drawPath(path, paint);
        } else if (kind.equals("filters")) {
            canvas.drawLine(3, 6, 21, 6, paint);
            canvas.drawLine(3, 12, 21, 12, paint);
            canvas.drawLine(3, 18, 21, 18, paint);
            canvas.drawCircle(8, 6, 2, paint);
            canvas.drawCircle(16, 12, 2, paint);
            canvas.drawCircle(10, 18, 2, paint);
        } else if (kind.equals("discover")) {
            canvas.drawCircle(12, 12, 9, paint);
            Path path = new Path();
            path.moveTo(16, 7); path.lineTo(13, 14); path.lineTo(8, 17); path.lineTo(11, 10); path.close();
            canvas.drawPath(path, paint);
        } else if (kind.equals("explore")) {
            // x and y each take only 4 and 14, which gives four 6-unit rounded squares in a two by
            // two layout.
            for(int x=4;x<=14;x+=10) for(int y=4;y<=14;y+=10) canvas.drawRoundRect(x,y,x+6,y+6,2,2,paint);
        } else if (kind.equals("likes")) {
            Path path = new Path();
            path.moveTo(12, 20);
            path.cubicTo(9, 17, 2, 12, 3, 7);
            path.cubicTo(4, 2, 10, 2, 12, 7);
            path.cubicTo(14, 2, 20, 2, 21, 7);
            path.cubicTo(22, 12, 15, 17, 12, 20);
            canvas.drawPath(path, paint);
        } else if (kind.equals("messages")) {
            canvas.drawRoundRect(3, 4, 21, 18, 5, 5, paint);
            Path path = new Path();
            path.moveTo(6, 17);
            path.lineTo(4, 22);
            path.lineTo(11, 18);
            canvas.drawPath(path, paint);
            canvas.drawLine(7, 9, 17, 9, paint); canvas.drawLine(7, 13, 14, 13, paint);
        } else {
            canvas.drawCircle(12, 8, 4, paint);
            // Every unmatched kind ends up here. The arc sweeps only 185 to 355 degrees, the upper
            // half of its box, so the box running past 24 at the bottom never shows.
            canvas.drawArc(4, 13, 20, 27, 185, 170, false, paint);
        }
        canvas.restore();
    }
    public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Only strokes are drawn and the rest stays transparent, so the result is reported as
     * translucent.
     */
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * The intrinsic size is always the constructor size, even after setBounds changes what is
     * drawn.
     */
    public int getIntrinsicWidth() { return size; }
    public int getIntrinsicHeight() { return size; }
}
