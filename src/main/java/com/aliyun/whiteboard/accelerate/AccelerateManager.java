/*
 * Turns touch events on a container into a live stroke preview plus an SVG-style path string. Each
 * gesture begins in handleTouchDown, which resets both the native Path and the string. Each move
 * past the sample threshold appends one quadratic segment to both and redraws only a padded dirty
 * area through the adapter. On release the string, its bounds, width and color go to the listener,
 * and a delayed task clears the preview. Points snap to multiples of the device pixel ratio, and
 * the string divides coordinates by that ratio and the scale.
 */
package com.aliyun.whiteboard.accelerate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.aliyun.whiteboard.utils.L;

import java.util.Locale;

public class AccelerateManager {
    private Paint mPaint = new Paint();
    /**
     * Native copy of the current stroke; the adapter draws it for the preview, and it is reset on
     * each down and on each handled up.
     */
    private Path mFullPath = new Path();
    private Path mPath = new Path();
    /**
     * mLastX/mLastY hold the last accepted point, which is both the next segment's control point
     * and the base for the threshold test.
     */
    private float mLastX,mLastY,mLastOpX,mNewX,mNewY;
    private int mStokeWidth = 6;
    /**
     * Multiplier between page units and surface pixels; coordinates are snapped to whole multiples
     * of it and divided by it again for the path string.
     */
    private float mDevicePixelRatio = 1.5f;
    private int mSampleThreshold = 4;
    private int mDelay = 50;
    /**
     * Running bounds of accepted points and segment midpoints in surface pixels; the padded form
     * is used for redraws and the raw form is sent to the listener.
     */
    private float mDirtyTop,mDirtyBottom,mDirtyLeft,mDirtyRight;
    private DrawableListener mDrawableListener;
    /**
     * Created on the first down and never set back to null, so a null value only means no gesture
     * has started yet.
     */
    private StringBuffer mSvgPath;
    private int mStokeColor = Color.rgb(0,128,0);
    private String mStokeColorString = "#008000";
    private float mScaleValue = 1.0f;
    /**
     * Stays at 10 until a setter recomputes it as ratio * convertTo4f(width * scale); for example
     * 6 * 1 at ratio 1.5 gives 9.
     */
    private float mStokeWidthPixel = 10.0f;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the delayed clear runs
     * on that thread and the manager must be built on a thread that has one.
     */
    private Handler mHandler = new Handler();

    IWhiteBoardAccelerate mAdaptor;

    public interface DrawableListener {
        public void done(String d,Rect dirty,int strokeWidth,String strokeColor);
    }

    public View getAccelerateView(Context context) {
        return mAdaptor.getAccelerateView(context);
    }

    public void setPenStokeWidth(int width) {
        mStokeWidth = width;
        // Rounding width * scale through convertTo4f keeps the stroke on the same ratio grid as
        // the points.
        mStokeWidthPixel = mDevicePixelRatio * convertTo4f(mStokeWidth * mScaleValue);
        mPaint.setStrokeWidth(mStokeWidthPixel);
    }

    public void setPenStokeColor(String colorString) {
        mStokeColor = Color.parseColor(colorString);
        mStokeColorString = colorString;
        mPaint.setColor(mStokeColor);
    }

    /**
     * 设置画笔
     * @param params {{key:value},{key:value}}Json字符串
     * 可选项: strokeWidth: 需要数字类型,笔触宽度
     *         stroke: 需要String类型,笔触颜色
     */
    public void setBrush(String params) {
        L.i("setBrush:"+params);
        // Drops two characters from each end, then splits on commas; each piece is taken as
        // key:value, with the text after the first colon as the value.
        String param = params.substring(2,params.length()-2);
        String[] ps = param.split(",");
        for(String p:ps) {
            // strokeWidth has to be tested first, because "strokeWidth" also contains "stroke" and
            // would otherwise fall into the color branch.
            if(p.contains("strokeWidth")){
                int pos = p.indexOf(':');
                mStokeWidth = Integer.parseInt(p.substring(pos+1));
                mStokeWidthPixel = mDevicePixelRatio * convertTo4f(mStokeWidth * mScaleValue);
                mPaint.setStrokeWidth(mStokeWidthPixel);
            }else if(p.contains("stroke")) {
                int pos = p.indexOf(':');
                String value = p.substring(pos+1);
                // The color is read after removing two characters from each end of the value;
                // Color.parseColor throws IllegalArgumentException if what remains is not a color.
                mStokeColor = Color.parseColor(value.substring(2,value.length()-2));
                mStokeColorString = value.substring(2,value.length()-2);
                mPaint.setColor(mStokeColor);
            }
        }
    }

    public void setScaleValue(float value) {
        L.i("setScaleValue:"+value);
        mScaleValue = value;
        mStokeWidthPixel = mDevicePixelRatio * convertTo4f(mStokeWidth * mScaleValue);
        mPaint.setStrokeWidth(mStokeWidthPixel);
    }

    public void setNativeSampleRate(int px) {
        // Negative values are ignored. At 0 a move is still dropped when both axes are unchanged,
        // because the test uses a strict greater-than.
        if(px>=0) {
            mSampleThreshold = px;
        }
    }

    public void setNativeDisapearTime(int time) {
        // Values below 50 are ignored, so the per-chunk clear delay never drops below 50 ms.
        if(time>=50){
            mDelay = time;
        }
    }

    public AccelerateManager(IWhiteBoardAccelerate adaptor) {
        mAdaptor = adaptor;
        // A null adapter falls back to the built-in SurfaceView implementation, so mAdaptor is
        // never null afterwards.
        if(mAdaptor == null) {
            mAdaptor = new DefaultAccelerate();
        }
        mPaint.setStyle(Paint.Style.STROKE);
        // Unlike the setters, this first width is not rounded through convertTo4f; any later pen,
        // scale or ratio setter replaces it.
        mPaint.setStrokeWidth(mStokeWidth*mDevicePixelRatio*mScaleValue);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mPaint.setFlags(mPaint.getFlags() | Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(mStokeColor);
    }

    public void setDrawableListener(DrawableListener l) {
        mDrawableListener = l;
    }

    private void drawFullPath(Rect r) {
        mAdaptor.drawFullPath(mFullPath,mPaint,r);
    }

    public boolean onContainerTouchEvent(MotionEvent event) {
        // The adapter sees every event first, including actions this switch ignores. Returning
        // false leaves the event unconsumed for other handlers.
        mAdaptor.onTouchEventForAccelerate(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                handleTouchDown(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if(mSvgPath==null){
                    //初始化没有down到,再次调用down事件
                    handleTouchDown(event);
                }else{
                    handleTouchMove(event);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if(mSvgPath!=null) {
                    //mSvgPath空时说明没有处理到down事件
                    handleTouchUp(event);
                }
                break;
            }
        }
        return false;
    }

    private void handleTouchDown(MotionEvent event) {
        mFullPath.reset();
        mSvgPath = new StringBuffer();
        // Snaps to the nearest ratio multiple, e.g. x = 100.7 at ratio 1.5: 100.7 / 1.5 = 67.13,
        // rounded to 67, times 1.5 gives 100.5.
        mLastX = Math.round(event.getX()/mDevicePixelRatio)*mDevicePixelRatio;
        mDirtyRight = mLastX;
        mDirtyLeft = mLastX;
        mLastY = Math.round(event.getY()/mDevicePixelRatio)*mDevicePixelRatio;
        mDirtyBottom = mLastY;
        mDirtyTop = mLastY;
        mFullPath.moveTo(convertTo4f(mLastX),convertTo4f(mLastY));
        mSvgPath.append("M"+convertToWebNumber(mLastX)+","+convertToWebNumber(mLastY));
    }

    private void handleTouchMove(MotionEvent event) {
        mNewX = Math.round(event.getX()/mDevicePixelRatio)*mDevicePixelRatio;
        mNewY = Math.round(event.getY()/mDevicePixelRatio)*mDevicePixelRatio;

        // Moves within mSampleThreshold*ratio px on both axes (4*1.5 = 6 by default) are dropped
        // without updating the last point, so small moves add up until one passes the threshold.
        if(Math.abs(mNewX-mLastX) > mSampleThreshold * mDevicePixelRatio
                ||Math.abs(mNewY-mLastY) > mSampleThreshold * mDevicePixelRatio) {
            // The previous point becomes the control point and the midpoint to the new point
            // becomes the end, so consecutive segments join smoothly.
            float quadEndX = (mLastX + mNewX)/2;
            float quadEndY = (mLastY + mNewY)/2;
            mFullPath.quadTo(convertTo4f(mLastX),convertTo4f(mLastY),convertTo4f(quadEndX),convertTo4f(quadEndY));
            mSvgPath.append(" Q"+convertToWebNumber(mLastX)+","+ convertToWebNumber(mLastY)+","+ convertToWebNumber(quadEndX)+","+ convertToWebNumber(quadEndY));
            mLastX = mNewX;
            mLastY = mNewY;

            mDirtyTop = (mDirtyTop < mLastY)?mDirtyTop:mLastY;
            mDirtyBottom = (mDirtyBottom > mLastY)?mDirtyBottom:mLastY;
            mDirtyLeft = (mDirtyLeft < mLastX)?mDirtyLeft:mLastX;
            mDirtyRight = (mDirtyRight > mLastX)?mDirtyRight:mLastX;

            // The midpoint is folded into the bounds as well, because the path actually ends there
            // rather than at the new point.
            mDirtyTop = (mDirtyTop < quadEndY)?mDirtyTop:quadEndY;
            mDirtyBottom = (mDirtyBottom > quadEndY)?mDirtyBottom:quadEndY;
            mDirtyLeft = (mDirtyLeft < quadEndX)?mDirtyLeft:quadEndX;
            mDirtyRight = (mDirtyRight > quadEndX)?mDirtyRight:quadEndX;
            // Pads the bounds by one stroke width so round caps are redrawn, clamping top and left
            // at 0; with top 3 and width 10 the top becomes 0.
            float offTop = (mDirtyTop > mStokeWidthPixel)?(mDirtyTop-mStokeWidthPixel):0;
            float offLeft = (mDirtyLeft > mStokeWidthPixel)?(mDirtyLeft-mStokeWidthPixel):0;
            float offBottom = mDirtyBottom+mStokeWidthPixel;
            float offRight = mDirtyRight+mStokeWidthPixel;
            drawFullPath(new Rect((int)offLeft,(int)offTop,(int)offRight,(int)offBottom));

        }
    }

    private void handleTouchUp(MotionEvent event) {
        if(mDrawableListener != null) {
            // The listener gets the unpadded bounds truncated to ints. All of the cleanup below
            // runs only when a listener is set.
            mDrawableListener.done(mSvgPath.toString(),new Rect((int)mDirtyLeft,(int)mDirtyTop,(int)mDirtyRight,(int)mDirtyBottom),
                mStokeWidth,mStokeColorString);
            mFullPath.reset();
            // The delay grows with the string length and is capped at ten times mDelay; for
            // example 12000 characters gives t = 3, so 150 ms at the default.
            int t = mSvgPath.length()/5000 + 1;
            t = (t>10) ? 10 : t;
            mHandler.postDelayed(mTouchUpRunnable,mDelay*t);
        }
    }

    /**
     * Clears the surface and then redraws mFullPath. That path is empty unless a new stroke has
     * begun during the delay, in which case the new stroke survives the clear.
     */
    private Runnable mTouchUpRunnable = new Runnable() {
        @Override
        public void run() {
            mAdaptor.clear();
            mAdaptor.drawPath(mFullPath,mPaint);
        }
    };

    public void prepare() {
        mAdaptor.open();
    }

    public void close() {
        mAdaptor.close();
    }

    public void clear() {
        mAdaptor.clear();
    }

    public void setDevicePixelRatio(float r) {
        mDevicePixelRatio = r;
        mStokeWidthPixel = mDevicePixelRatio * convertTo4f(mStokeWidth * mScaleValue);
        mPaint.setStrokeWidth(mStokeWidthPixel);
    }

    private String convertToWebNumber(float num) {
        // Locale.US keeps the decimal separator a dot. For example, 15 at ratio 1.5 and scale 1
        // prints "10.0000".
        return String.format(Locale.US,"%.4f",num/mDevicePixelRatio/mScaleValue);
    }

    private float convertTo4f(float num) {
        // Rounds num / ratio to four decimals and multiplies back; e.g. 10 at ratio 1.5 gives
        // 66667 / 10000 * 1.5 = 10.00005, which matches the four-decimal string form.
        return ((float)Math.round(num * 10000 / mDevicePixelRatio))/ 10000 * mDevicePixelRatio;
    }
}
