package com.aliyun.whiteboard.accelerate;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Operations the stroke manager calls on a drawing backend: supply a view, draw a full or clipped
 * path, show, hide, wipe, and observe raw touch events.
 */
public interface IWhiteBoardAccelerate {
    public View getAccelerateView(Context context);
    public void drawFullPath(Path path, Paint paint, Rect r);
    public void open();
    public void close();
    public void clear();
    public void drawPath(Path path,Paint paint);
    public void onTouchEventForAccelerate(MotionEvent event);
}
