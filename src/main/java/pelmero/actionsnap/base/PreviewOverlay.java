/*
 * Draws a centred frame of a set width-to-height ratio over the preview, dimming the area outside
 * it with translucent black and outlining it in translucent yellow. The size comes from onLayout
 * and the ratio from setRatio. Both trigger a redraw, and the ratio defaults to 1:1.
 */
package pelmero.actionsnap.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class PreviewOverlay extends View{
	private static final String TAG="PreviewOverlay";

	private int mW, mH;
	private int mOrientation;
	private int mRatioW, mRatioH;
	private Paint mPaint;
	private Paint mPaintBg;
	
	private static final int STROKE_WIDTH=5;
	private static final int HALF_STROKE_WIDTH=STROKE_WIDTH/2;
	
	public PreviewOverlay(Context context){
		super(context);
		mPaint=new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setARGB(153, 255, 255, 0);
		mPaint.setStrokeWidth(STROKE_WIDTH);
		mPaintBg=new Paint();
		mPaintBg.setStyle(Paint.Style.FILL);
		mPaintBg.setARGB(102, 0, 0, 0);
		mRatioW=1;
		mRatioH=1;
	}
	
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b){
		mW=r-l;
		mH=b-t;
		super.onLayout(changed, l, t, r, b);
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// the largest centred mRatioW:mRatioH frame, shaded outside and outlined
		int w=mW, h=mH;
		// Cross-multiplies to compare aspect ratios without division: for 1000x600 at 4:3, 3000 >
		// 2400, so w becomes 800, h stays 600, and l=100, t=0.
		if (mW*mRatioH>mH*mRatioW){
			w=mH*mRatioW/mRatioH;
		}else{
			h=mW*mRatioH/mRatioW;
		}
		int l=(mW-w)/2, t=(mH-h)/2, r=l+w, b=t+h;
		canvas.drawRect(0, 0, mW, t, mPaintBg);
		canvas.drawRect(0, b, mW, mH, mPaintBg);
		canvas.drawRect(0, t, l, b, mPaintBg);
		canvas.drawRect(r, t, mW, b, mPaintBg);
		// Lines sit HALF_STROKE_WIDTH (2) pixels inside the frame so the 5-pixel stroke stays
		// within it.
		canvas.drawLine(l, t+HALF_STROKE_WIDTH, r, t+HALF_STROKE_WIDTH, mPaint);
		canvas.drawLine(l, b-HALF_STROKE_WIDTH, r, b-HALF_STROKE_WIDTH, mPaint);
		canvas.drawLine(l+HALF_STROKE_WIDTH, t, l+HALF_STROKE_WIDTH, b, mPaint);
		canvas.drawLine(r-HALF_STROKE_WIDTH, t, r-HALF_STROKE_WIDTH, b, mPaint);
	}
	
	public void setOrientation(int orientation){
		mOrientation=orientation;
		invalidate();
	}
	
	public void setRatio(int width, int height){
		mRatioW=width;
		mRatioH=height;
		invalidate();
	}
}
