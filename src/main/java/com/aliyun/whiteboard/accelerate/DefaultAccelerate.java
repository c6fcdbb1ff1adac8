/*
 * Supplies the fallback drawing surface: a transparent SurfaceView placed above other windows,
 * onto which the manager's live stroke is painted. The view is created lazily by getAccelerateView
 * and then reused, so every other method does nothing until that call has happened. Each draw
 * locks a canvas, wipes it to transparent, draws, and unlocks in a finally block. The partial form
 * limits the lock to a dirty rectangle, while the full form and clear lock the whole surface.
 */
package com.aliyun.whiteboard.accelerate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class DefaultAccelerate implements IWhiteBoardAccelerate {
    private WhiteBoardSurface mSurface;

    public static class WhiteBoardSurface extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mSurfaceHolder;
        public WhiteBoardSurface(Context context) {
            super(context);
            mSurfaceHolder = this.getHolder();
            mSurfaceHolder.addCallback(this);
            // Putting the surface on top and making it translucent lets strokes overlay the
            // content underneath while the cleared areas stay see-through.
            this.setZOrderOnTop(true);
            mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }

        public void drawFullPath(Path path,Paint paint,Rect dirtyRect) {
            // The canvas covers only the dirty rectangle, whose content must be fully redrawn;
            // clearing and then drawing the whole path does that. A null canvas, for example when
            // the surface is not ready, skips the frame.
            Canvas canvas = mSurfaceHolder.lockCanvas(dirtyRect);
            if(canvas != null) {
                try{
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // The filter clears no flags and forces anti-aliasing and bitmap filtering on
                    // whatever paint is used.
                    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
                    canvas.drawPath(path,paint);
                }finally{
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

        public void drawPath(Path path,Paint paint) {
            Canvas canvas = mSurfaceHolder.lockCanvas();
            if(canvas != null) {
                try{
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
                    canvas.drawPath(path,paint);
                }finally{
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

        public void clear() {
            Canvas canvas = mSurfaceHolder.lockCanvas();
            if(canvas != null) {
                try {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }finally{
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    @Override
    public View getAccelerateView(Context context) {
        // Later calls return the first view even when given a different context.
        if(mSurface == null) {
            mSurface = new WhiteBoardSurface(context);
        }
        return mSurface;
    }

    @Override
    public void drawFullPath(Path path, Paint paint, Rect r) {
        if(mSurface != null) {
            mSurface.drawFullPath(path,paint,r);
        }
    }

    @Override
    public void open() {
        if(mSurface != null) {
            mSurface.setVisibility(View.VISIBLE);
            // open and clear behave the same: both show the view and wipe it.
            mSurface.clear();
        }
    }

    @Override
    public void onTouchEventForAccelerate(MotionEvent event) {

    }

    @Override
    public void close() {
        if(mSurface != null) {
            mSurface.setVisibility(View.GONE);
        }
    }

    @Override
    public void clear() {
        if(mSurface != null) {
            mSurface.setVisibility(View.VISIBLE);
            mSurface.clear();
        }
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        if(mSurface != null) {
            mSurface.drawPath(path,paint);
        }
    }
}
