/*
 * Shows one image full screen in a custom view that can be dragged and pinch-zoomed and is closed
 * by a drawn "Close" button. On each resume, startBigPic reads a file name from the "DImage"
 * intent extra, loads that file from the ReSt folder under the app's files directory (or the
 * noimage drawable) and centres it. Each touch event first goes to the ScaleGestureDetector, whose
 * listener stores the current factor in fScalefactor, and then scaledBmp is rebuilt from the
 * original bitmap at that factor. Drags go through MoveImage, which clamps the position, and a
 * release in the top-right corner finishes the activity. All drawing coordinates sit on a grid 240
 * units wide that Scaled converts to screen pixels.
 */
package com.jalrovel.ReportStuff;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class showImage extends Activity {
	private createBigPicView bigPicView;
	public static final String thePrefs = "MyPrefs";
	/**
	 * This is the bitmap that onDraw paints, rebuilt from mDisplayImage on every touch event.
	 */
	Bitmap scaledBmp;
	String sErrorMSG = "none";
	int errCount = 0;
	final int errCountMax = 5;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * It starts at 1.0, so touches before any pinch keep the image at its decoded size.
	 */
	float fScalefactor = 1.0f;
	String sPath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bigPicView = new createBigPicView(this);
		setContentView(bigPicView);

		// Detects a gesture
		mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Returning false makes the detector keep accumulating, so getScaleFactor is
				// measured from the start of the gesture. fScalefactor therefore multiplies the
				// original size, not the current zoom.
				fScalefactor = detector.getScaleFactor();
				return false;
			}
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}			
		});
	}  // end of OnCreate

	@Override
	protected void onResume() {

		super.onResume();
		// Because this runs on every resume, returning to the activity reloads and recentres the
		// image.
		bigPicView.startBigPic();
	}


	class createBigPicView extends View {
		final Display display = getWindowManager().getDefaultDisplay();
		final Paint linePaint1 = new Paint();
		final Paint textPaint3 = new Paint();
		final Paint linePaintBox = new Paint();
		/**
		 * The O1 values hold the previous touch point and the O2 values the current one, and their
		 * difference is each drag step.
		 */
		int O2x,O1x,O2y,O1y;
		int screenX,screenY,TouchX,TouchY;
		/**
		 * imageX and imageY are the top-left pixel where the bitmap is drawn.
		 */
		int Totalx,Totaly,imageX,imageY;
		/**
		 * This is the decoded bitmap's size, which every zoom scales from.
		 */
		int orgWidth,orgHeight;
		int dstWidth,dstHeight;
		float screenScale;
		boolean bSelectMoved = false;
		boolean bMovebackX = true;
		boolean bMovebackY = true;
		private Bitmap mDisplayImage;
		String sDisplayImage;
		File filePictureBig;
		int width_tmp,height_tmp;
		public static final String thePrefs = "MyPrefs";

		public createBigPicView(Context context) {
			super(context);
		}

		public void startBigPic() {

			Point sizeA = new Point();
			display.getSize(sizeA);
			screenX = sizeA.x;
			screenY = sizeA.y;
			// For example, a screen 1080 pixels wide gives 4.5, so Scaled(10) is 45.
			screenScale = screenX/240f;

			linePaint1.setTextSize(Scaled(10));
			linePaint1.setTextAlign(Paint.Align.CENTER);
			linePaint1.setARGB(255, 255, 255, 255); // set the paintbrush color r,g,b	 
			linePaint1.setStyle(Paint.Style.FILL);
		

			textPaint3.setColor(ContextCompat.getColor(getApplicationContext(),R.color.colour2));
			textPaint3.setTextSize(Scaled(10));
			textPaint3.setTextAlign(Paint.Align.CENTER);
		
			linePaintBox.setColor(ContextCompat.getColor(getApplicationContext(),R.color.colour4));
			linePaintBox.setStrokeWidth(6);
			linePaintBox.setTextSize(Scaled(15));
			linePaintBox.setTextAlign(Paint.Align.CENTER);
			linePaintBox.setStyle( Paint.Style.STROKE );		
		
			Bundle extras = getIntent().getExtras();
			// Without extras nothing is loaded and the view is not invalidated.
			if(extras == null) { return; }
			sDisplayImage = extras.getString("DImage");

			BitmapFactory.Options options=new BitmapFactory.Options();
			// These options apply only to the fallback drawable below, since decodeFile builds its
			// own.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		
			File filesDir = getFilesDir();					
			sPath = filesDir.toString() +"/ReSt/";
		
			filePictureBig = new File(sPath,sDisplayImage);

			if (filePictureBig.exists()) {
				mDisplayImage = decodeFile(filePictureBig);
			}
			if (!filePictureBig.exists() || mDisplayImage == null) {
				// If the named file is missing or cannot be decoded, the noimage drawable is shown instead.
				mDisplayImage = BitmapFactory.decodeResource(getResources(), R.drawable.noimage,options);
			}

			dstWidth = mDisplayImage.getWidth();
			dstHeight = mDisplayImage.getHeight();			
			
			// For example, a 1080x1920 screen and a 400x300 image give imageX 340 and imageY 810.
			imageX = (screenX/2) - dstWidth/2;
			imageY = (screenY/2) - dstHeight/2;
			// Scaling the bitmap to its own size makes scaledBmp start at 1:1.
			scaledBmp = Bitmap.createScaledBitmap(mDisplayImage, dstWidth, dstHeight, true);
		
			orgWidth = dstWidth;
			orgHeight = dstHeight;
			invalidate();
		}

		/**
		 * The first pass reads only the bounds. With scale fixed at 1, the second pass decodes at
		 * full resolution. It returns null if the file cannot be opened or decoded.
		 */
		private Bitmap decodeFile(File file) {
			Bitmap b = null;
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				try (FileInputStream in = new FileInputStream(file)) {
					BitmapFactory.decodeStream(in, null, o);
				}
				int scale=1;

				// Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize=scale;
				try (FileInputStream in = new FileInputStream(file)) {
					b = BitmapFactory.decodeStream(in, null, o2);
				}
			} catch (IOException e) {}
			return b;
		}
		@SuppressLint("ClickableViewAccessibility") @Override
		public boolean onTouchEvent(MotionEvent event) {		
			int X,Y;
			int Flag=0;

			X = (int)event.getX();
			Y = (int)event.getY();

			try {
				// The detector has to see the event before the rescale so that fScalefactor is
				// current. For example, orgWidth 400 at factor 1.5 gives 600. A failure, such as a
				// size that rounds to 0, is caught and recorded, and the previous scaledBmp stays
				// in use.
				mScaleDetector.onTouchEvent(event);

				scaledBmp = Bitmap.createScaledBitmap(mDisplayImage, (int)(orgWidth*fScalefactor),(int)(orgHeight*fScalefactor), true);
				dstWidth = scaledBmp.getWidth();
				dstHeight = scaledBmp.getHeight();
			} catch (Exception e) {
				sErrorMSG = "#2 " + e.getMessage();			
			}

			// ACTION_MASK strips the pointer index bits, so second-finger events do not match
			// these cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				O1x = X;
				O1y = Y;
				break;
			case MotionEvent.ACTION_MOVE:
				O2x = X;
				O2y = Y;
				// The step since the last move is doubled, so a finger moving 10 pixels right
				// moves the image 20.
				Totalx = O2x - O1x;
				Totaly = O2y - O1y;
				// A drag is marked once a step exceeds 5 pixels in combined x and y distance.
				if (Math.abs(Totalx) + Math.abs(Totaly) > 5){
					bSelectMoved = true;
				}
				MoveImage(Totalx*2,Totaly*2);
				Flag=1;
				invalidate();
				// Saving the current point makes the next move measure only the new step.
				O1x = O2x;
				O1y = O2y;					
				break;				
			case MotionEvent.ACTION_UP:
				TouchX = X;
				TouchY = Y;

				TestActionUp(TouchX,TouchY);
				// Flag is a local that each call resets to 0, so on release this always redraws.
				if (Flag==0){
					invalidate();
				}				
				break;
			}		
			return true;
		}
		public void MoveImage(int TX, int TY) {		
			bMovebackX = true;
			bMovebackY = true;
			try {
				imageX += TX;
				imageY += TY;

				// The image is kept partly on screen: at least 50 pixels at the right, left and
				// bottom edges, and its top edge no lower than 200 pixels above the screen bottom.
				// For example, on a 1080-wide screen imageX is capped at 1030.
				if (imageX > screenX-50) {
					imageX = screenX-50;
				}
				if (imageX < -dstWidth+50) {
					imageX = -dstWidth+50;
				}
				if (imageY > screenY-200) {
					imageY = screenY-200;
				}
				if (imageY < -dstHeight+50) {
					imageY = -dstHeight+50;
				}

			} catch (Exception e) {
				sErrorMSG = "#1 "  + e.getMessage();
				errCount = errCountMax;	
			}
		}

		public void TestActionUp(int TX, int TY){
			// The close area is everything right of grid x 200 and above grid y 30, which covers
			// the Close box drawn from 200 to 230 across and 10 to 30 down.
			if (TX > Scaled(200) && TY < Scaled(30))
				finish();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The image is drawn first so that the Close box paints over it.
			canvas.drawBitmap(scaledBmp, imageX, imageY, linePaint1);	
			drawRoundedBox(canvas,200,10,30,20,"Normal");		
			// Grid x 215 is the box's horizontal centre, and the paint is centre-aligned.
			canvas.drawText("Close", Scaled(215), Scaled(23), textPaint3);
		}

		public int Scaled(int orValue){
			// The cast to int truncates, so for example 4.5 * 5 = 22.5 becomes 22.
			return (int)(screenScale * orValue);
		}

		/**
		 * "Edit" and "Normal" choose the border colour, and any other style keeps the previous one.
		 * The fill is two overlapping rectangles plus four corner circles of radius 5.
		 */
		public void drawRoundedBox(Canvas canvas, int left, int top,int width, int height,String style) {
			//Left, top, right, bottom,
			canvas.drawRect(Scaled(left), Scaled(top+5), Scaled(left+width), Scaled(top+height-5) , linePaint1);
			canvas.drawRect(Scaled(left+5), Scaled(top), Scaled(left+width-5), Scaled(top+height) , linePaint1);
			canvas.drawCircle(Scaled(left+5), Scaled(top+5), Scaled(5), linePaint1);  // top left corner
			canvas.drawCircle(Scaled(left+5), Scaled(top+height-5), Scaled(5), linePaint1);	// bottom left corner		
			canvas.drawCircle(Scaled(left+width-5), Scaled(top+5), Scaled(5), linePaint1); // top right corner
			canvas.drawCircle(Scaled(left+width-5), Scaled(top+height-5), Scaled(5), linePaint1);	// bottom right corner			

			if (style.equals("Edit")) {
				linePaintBox.setColor(ContextCompat.getColor(getApplicationContext(),R.color.Gray2));
			}		
			if (style.equals("Normal")) {		
				linePaintBox.setColor(ContextCompat.getColor(getApplicationContext(),R.color.colour4));
			}

			// Each corner arc fits a 10-unit square, which gives the radius-5 rounding, and the
			// straight lines below join the arcs 5 units in from each corner.
			canvas.drawArc(Scaled(left), Scaled(top), Scaled(left+10), Scaled(top+10), 180, 90, false, linePaintBox);
			canvas.drawArc(Scaled(left+width-10), Scaled(top), Scaled(left+width), Scaled(top+10), 270, 90, false, linePaintBox);
			canvas.drawArc(Scaled(left), Scaled(top+height-10), Scaled(left+10), Scaled(top+height), 90, 90, false, linePaintBox);
			canvas.drawArc(Scaled(left+width-10), Scaled(top+height-10), Scaled(left+width), Scaled(top+height), 0, 90, false, linePaintBox);

			canvas.drawLine(Scaled(left+5), Scaled(top), Scaled(left+width-5), Scaled(top), linePaintBox);  //top
			canvas.drawLine(Scaled(left+5), Scaled(top+height), Scaled(left+width-5), Scaled(top+height), linePaintBox); //bottom

			canvas.drawLine(Scaled(left), Scaled(top+5), Scaled(left), Scaled(top+height-5), linePaintBox);  //left
			canvas.drawLine(Scaled(left+width), Scaled(top+5), Scaled(left+width), Scaled(top+height-5), linePaintBox);  //right
		}

	}


}
