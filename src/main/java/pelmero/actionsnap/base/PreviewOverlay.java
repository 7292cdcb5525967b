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
