/*
 * Shows the phone's magnetometer reading as an analog needle gauge with a large numeric readout,
 * and three toggle buttons beneath it. The sensor listener smooths the magnitude of each magnetic
 * field vector into a shared static field and asks the gauge view to redraw. onDraw reads that
 * field together with the offset and sensitivity values that the button handler changes. onCreate
 * stacks an ad banner, a gauge sized to the leftover screen height, and the button row; the
 * listener is registered in onResume and removed in onStop.
 */
package com.dalsalix.apps.Metaloid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class Metaloid extends Activity  implements View.OnClickListener, DialogInterface.OnClickListener
{
	private static ViewData meterView;
	private static LinearLayout linLayout;
	public static short value;
	private static AdView ad;	
	
	public static int BufferSize = 128;
	private boolean bBigScreen=false;
	/**
	 * Rate passed to registerListener in onResume.
	 */
	private static int SensorRate=SensorManager.SENSOR_DELAY_NORMAL;
	private SensorManager mSensorManager;
	//
	// Dialog to display messages
	private static AlertDialog message;
	private static boolean bMessageShowing=false;
	private static Handler messageHandler;
	private static AlertDialog alert;

	private static Button zeroButton;
	private static Button responseButton;
	private static Button sensitivityButton;
	private static double magneticField;
	private static double acceleration;
	private static double temperature;
	/**
	 * bFast and bSlow together encode the response mode: fast only means Fast, both true means
	 * Medium, and slow only means Slow. The matching decay constants below are per millisecond.
	 */
	private static boolean bFast=true;
	private static boolean bSlow=false;
	private static double magneticFieldOffset=0;
	private static double magneticFieldSensitivity=1;
	private static final double magneticFieldMin=0;
	private static final double magneticFieldMax=500;
	
	/**
	 * Starts at 0, so the first sample sees a huge dt, k is about 0, and that reading replaces the
	 * initial field value outright.
	 */
	long lastMagTime = 0;
	final double mediumDecay=0.008;
	final double fastDecay=0.02;
	final double slowDecay=0.001;
	
    private final SensorEventListener mSensorListener = new SensorEventListener() 
    {
        public void onSensorChanged(SensorEvent event) 
        {
        	// k is the weight kept from the old value. With dt = 50 ms it is exp(-1) = 0.37 in
        	// Fast, exp(-0.4) = 0.67 in Medium and exp(-0.05) = 0.95 in Slow, so a slower mode
        	// follows changes more lazily.
        	double k=0;
        	int sensorType = event.sensor.getType();
        	if (sensorType==Sensor.TYPE_MAGNETIC_FIELD)
        		{
			    float x = event.values[0];
			    float y = event.values[1];
			    float z = event.values[2];
	        	long curTime = System.currentTimeMillis();
	        	long dt = curTime - lastMagTime;
	        	lastMagTime = curTime;
	        	// Exponential smoothing; the decay rate sets the response speed
	        	if (bFast && bSlow)
	        		//medium
	        		k=Math.exp(-dt*mediumDecay);
	        	else if (bFast && !bSlow)
	        		//fast
	        		k=Math.exp(-dt*fastDecay);
	        	else
	        		//slow
	        		k=Math.exp(-dt*slowDecay);
	        	// Magnitude of the field vector in microtesla; for example x = 30, y = 40, z = 0
	        	// gives 50 regardless of how the phone is held.
	        	double newB=Math.sqrt(x*x+y*y+z*z);
	        	magneticField=k*magneticField+(1-k)*newB;
        		}
        	else if (sensorType==Sensor.TYPE_ACCELEROMETER)
        		{
        		    float x = event.values[0];
        		    float y = event.values[1];
        		    float z = event.values[2];
        		    acceleration=Math.sqrt(x*x+y*y+z*z);
        		}
        	else if (sensorType==Sensor.TYPE_TEMPERATURE)
        	{
        		temperature = event.values[0];
			}
			// postInvalidate rather than invalidate, because it may be called off the UI thread;
			// every delivered event of any type triggers a redraw.
			meterView.postInvalidate();
         }
         public void onAccuracyChanged(Sensor sensor, int accuracy)
         {
         }
    };    
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		//
	    linLayout = new LinearLayout(this);
	    linLayout.setOrientation(LinearLayout.VERTICAL);

	    // Create an ad.
	    ad = new AdView(this, AdSize.SMART_BANNER, "ca-app-pub-0000000000000000/0000000000"); //Metaloid
	    // Display ad
	    ad.setVisibility(View.VISIBLE);

	    // Initiate a generic request to load it with an ad.
	    AdRequest adRequest = new AdRequest();
	  	
	    ad.loadAd(adRequest);		    
	    
	    // A fixed 200 pixels is reserved for the banner rather than its measured height.
	    int adHeight=200;
	    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT
	    );

	    // Align ad to top of parent
	    adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		linLayout.addView(ad, adParams);
	  	  
	    meterView=new ViewData(this);
		int width,height;
        // Display 
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);		    
		height=dm.heightPixels;	 
		width=dm.widthPixels;
		// Screens wider than 400 pixels get doubled text sizes in the gauge.
		if (width>400)
			bBigScreen=true;
		// Get status_bar_height and navigation_bar_height so that the entire view fits on screen
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		int TopBarHeight = 0;
		if (resourceId > 0) 
			{
   	    		TopBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
		int navBarHeight=0;
        // The navigation bar height comes from a different resource in portrait than in landscape.
        if(height>=width)
        	{
        	resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        	}
        else
        	{
        	resourceId = getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        	}
        if (resourceId > 0) 
        	{
        	navBarHeight = getResources().getDimensionPixelSize(resourceId);
        	}
		// What remains after the banner, status bar and navigation bar goes to the gauge, minus
		// the button row below.
		height=height-adHeight-TopBarHeight-navBarHeight;

		int nbuttons=3; 
		int buttonHeight=50;
		// The three buttons split the width equally; for example 720 pixels gives 240 each.
		int buttonWidth=width/nbuttons;
		height=height-buttonHeight;

		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width,height);	    
		linLayout.addView(meterView, params);
		// Buttons
		LinearLayout LinLayoutButtons=new LinearLayout(this);
		LinLayoutButtons.setOrientation(LinearLayout.HORIZONTAL);	
		//
		zeroButton=new Button(this);
		zeroButton.setText("UnZeroed");
		zeroButton.setEnabled(true);
		zeroButton.setOnClickListener(this);
		zeroButton.setHeight(buttonHeight);
		zeroButton.setWidth(buttonWidth);
		LinLayoutButtons.addView(zeroButton);
		//
		responseButton=new Button(this);
		responseButton.setText("Fast");
		responseButton.setEnabled(true);
		responseButton.setOnClickListener(this);
		responseButton.setHeight(buttonHeight);
		responseButton.setWidth(buttonWidth);
		LinLayoutButtons.addView(responseButton);
		//
		sensitivityButton=new Button(this);
		sensitivityButton.setText("Coarse");
		sensitivityButton.setEnabled(true);
		sensitivityButton.setOnClickListener(this);
		sensitivityButton.setHeight(buttonHeight);
		sensitivityButton.setWidth(buttonWidth);
		LinLayoutButtons.addView(sensitivityButton);
			   
		linLayout.addView(LinLayoutButtons);	    
	    setContentView(linLayout);

		// The OK button reports to onClick(DialogInterface, int) below.
		AlertDialog.Builder messagebuild=new AlertDialog.Builder(this);
        messagebuild.setPositiveButton("OK",this);
        message=messagebuild.create();

        message.setOwnerActivity(this);	
	}
	
	/**
	 * Each button toggles one piece of shared state that onDraw reads on its next pass.
	 */
	public void onClick(View v)
 	{
 		if (v==zeroButton)
 			{
 			// Zeroing captures the current smoothed field as the offset, and pressing again clears
 			// it.
 			if (magneticFieldOffset!=0)
 				{
 				magneticFieldOffset=0;
 				zeroButton.setText("UnZeroed");
 				}
 			else
 				{
 				magneticFieldOffset=magneticField;
		        zeroButton.setText("Zeroed");
 				}
 			}
 		else if (v==responseButton)
 			{
 			// Cycles Fast to Slow to Medium and back to Fast by switching the two flags.
 			if (bFast && bSlow)
 				{
 				bSlow=false;bFast=true;
 				responseButton.setText("Fast");
 				}
 			else if (bFast && !bSlow)
 				{
 				bSlow=true;bFast=false;
 				responseButton.setText("Slow");
 				}
 			else if (!bFast && bSlow)
 				{
 				bSlow=true;bFast=true;
 				responseButton.setText("Medium");
 				}
 			}
 		else if (v==sensitivityButton)
 			{
 	 		// Fine mode divides the scale limits by 10, so full scale drops from 500 to 50 µT.
 	 		if (magneticFieldSensitivity==1.0)
 	 			{
 	 			magneticFieldSensitivity=10.0;
 	 			sensitivityButton.setText("Fine");
 	 			}
 	 		else
 	 			{
 	 			magneticFieldSensitivity=1.0;
 	 			sensitivityButton.setText("Coarse");
 	 			}
 	 		}
 	}
 	public void onClick(DialogInterface dialog, int whichButton)
 	{  		
 	}
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Only the magnetic field sensor is registered here, and the listener is removed again in
        // onStop.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorRate);
    }	
	protected void onDestroy() 
	{
	  if (ad != null) 
		  {
	      ad.destroy();
	      }
	  super.onDestroy();
	}
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
	@Override
	protected void onStop()
	{
		super.onStop();
		mSensorManager.unregisterListener(mSensorListener);
	}	
	/**
	 * finish closes the activity, then System.exit ends the whole process.
	 */
	public void terminate()
	{
		finish();
		System.exit(0);		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
		{
    	// Item id 0 is the id that onOptionsItemSelected checks.
    	MenuItem exitMenuItem=menu.add(0, 0, 0, "Exit");
    	exitMenuItem.setIcon(R.drawable.exit);
    	return true;
		}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
		{
		// Handle item selection
		int id=item.getItemId();
		if (id==0)
			{
			terminate();
			}
		return false;
		}

	/**
	 * Custom view that paints the background, the gauge and the numeric reading from the
	 * activity's static fields on every redraw.
	 */
	private class ViewData extends View
	{
		private Paint mPaint=new Paint();
		
		int nAlert;
		int[] alertColor;
		DashPathEffect dashPath;
		public ViewData(Context context)
		{
			super(context);
			setWillNotDraw(false);
		}
		/**
		 * Draws a quarter-circle gauge from π/4 to 3π/4. Points use pivot minus cos and sin, so
		 * the minimum sits upper left, π/2 points straight up, and the maximum sits upper right.
		 * The rmeter argument is shrunk in place by 10 pixels on each side.
		 */
		void CreateMeter(double currentValue,
			 		      double minval,
			 		      double maxval,
			 		      RectF rmeter,
			 		      String label,
			 		      Canvas canvas,Paint paint)
		{
				
			// Only the first four entries are used, holding one line segment at a time.
			float p[]=new float[200];
			int i;
			int increments=10;
			float minScale=(float)minval;
			float maxScale=(float)maxval;
			  	rmeter.left+=10;rmeter.right-=10;
			  	rmeter.top+=10;rmeter.bottom-=10;
			  	
	  	  	 float height=rmeter.bottom-rmeter.top+1;
	  	  	 float width=rmeter.right-rmeter.left+1;
			     //Plot needle
		  	  	 float r=0.4f*height;
		  	  	 if (width>height)
		  	  		 r=0.7f*height;
		  	  	 float pivotx=rmeter.left+width/2;
		  	  	 float pivoty=rmeter.bottom-(int)(0.2*r);	
		  	  	 float startroundangle=0.78539816335f;		  	  	 
		  	  	 paint.setAntiAlias(true);
		  	  	 paint.setStyle(Paint.Style.STROKE);
		  	  	 paint.setColor(Color.WHITE);
		  	  	 canvas.drawCircle(pivotx, pivoty, 12, paint);	  	  	 
		  	  	 paint.setStyle(Paint.Style.FILL);
		  	  	 int textsize=14;
		  	  	 if (bBigScreen)
		  	  		 textsize=28;
		  	  	 paint.setTextSize(textsize);
 		  	  	 int nticks=50;

		  	  	 // Draw the scale arc from 45 to 135 degrees as short line segments
		  	  	 p[0]=pivotx-(float)Math.cos(Math.PI/4)*r;
			  	 p[1]=pivoty-(float)Math.sin(Math.PI/4)*r;
		  	  	 // The arc is 50 chords of π/100 radians each.
		  	  	 for (i=1;i<=nticks;i++)
		  	  	 {
				  	 float theta =(float) (Math.PI/4+Math.PI/2*i/nticks);
					 p[2]= pivotx-(float)Math.cos(theta)*r;
					 p[3]= pivoty-(float)Math.sin(theta)*r;
					 canvas.drawLines(p,0,4,paint);
					 p[0]=p[2];p[1]=p[3];
		  	  	 }
		  	   // Tick marks and scale labels
		  	  float startangle=startroundangle;
			  float vscale=minScale;
		  	  // Ten steps of π/2 / 10 radians. On 0 to 500 each step is 50, and labels fall on the
		  	  // even ticks 0, 100, …, 500.
		  	  float dangle=1.5707964f/increments;
		  	  float dscale=(maxScale-minScale)/increments;

		  	  for (i=0;i<=increments;i++)
		  	  {
			  	  float fac=0.97f;
			  	  // Even ticks start further in (0.95 r instead of 0.97 r), so they are drawn
			  	  // longer.
			  	  if (i%2==0)
			  	  {
			  		fac=0.95f;
			  	  }
	  			 p[0]=pivotx-fac*r*(float)Math.cos(startangle);
	  			 p[1]=pivoty-fac*r*(float)Math.sin(startangle);
	  			 p[2]=pivotx-(float)Math.cos(startangle)*r;
	  			 p[3]=pivoty-(float)Math.sin(startangle)*r;
	  	  		 paint.setColor(Color.WHITE);
	  			 canvas.drawLines(p,0,4,paint);
				 // A tick whose value is exactly 0 is labelled in red. On the offset scale of -500
				 // to 500 that is tick 5, since -500 + 5 × 100 = 0.
				 if (i%2==0 || vscale==0)
				 {
	 				 float xcentre=pivotx-1.1f*r*(float)Math.cos(startangle);
					 float ycentre=pivoty-1.1f*r*(float)Math.sin(startangle);
	 				if (vscale==0)
	 					paint.setColor(Color.RED);
	 				else
	 					paint.setColor(Color.WHITE);
	 				canvas.drawText(""+(int)vscale, xcentre-10, ycentre, paint);
				 }
	  			 vscale+=dscale;
	 			 startangle+=dangle;
		  	  }
				 // The needle angle is linear in the value: 250 on 0 to 500 gives π/4 + π/4 = π/2,
				 // straight up. Out-of-range values are clamped to the arc ends.
				 startangle =(float) (Math.PI/4+Math.PI/2*(currentValue-minScale)/(maxScale-minScale));
				 //
				 if (startangle>2.35619449586f)
					 startangle=2.35619449586f;
				 if (startangle<startroundangle)
					 startangle=startroundangle;

	  			 p[0]=pivotx;
	  			 p[1]=pivoty;
				 p[2] = pivotx-0.9f*r*(float)Math.cos(startangle);
				 p[3] = pivoty-0.9f*r*(float)Math.sin(startangle);
				 paint.setStrokeWidth(3.f);
		  		 paint.setColor(Color.YELLOW);
				 canvas.drawLines(p,0,4,paint);
		  	  	 paint.setStyle(Paint.Style.FILL);
		  		 paint.setColor(Color.RED);
				 canvas.drawCircle(pivotx, pivoty, 10, paint);
				    
	 				// Place text 
	 			    paint.setTextSize(20);
	 			    if (bBigScreen)
	 			    	paint.setTextSize(40);
	 				Rect bounds=new Rect();
	 				paint.getTextBounds(label, 0, label.length(), bounds);
	 				paint.setColor(Color.rgb(10, 200, 10));
	 				// The label is centred horizontally on the bottom edge of the shrunken
	 				// rectangle.
	 				canvas.drawText(label, rmeter.left+(rmeter.right-rmeter.left)/2.0f-(bounds.right-bounds.left)/2, rmeter.bottom, paint);
						
		}
		@Override
		protected void onDraw(Canvas canvas)
		{
			Paint paint=mPaint;
			// Clear the background...
			canvas.drawColor(Color.BLACK);
			// The background bitmap is decoded again on every draw and stretched over the clip
			// bounds.
			Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.sand);
		   canvas.drawBitmap(bmp, null, canvas.getClipBounds(),paint);		   
			float width=getWidth();float height=getHeight();
			float border=10;
			  paint.setTextSize(10f);
			
			RectF magneticR=new RectF(border,border,width-border,height-border);
			String title="Magnetic Field ("+'\u03BC'+"T)";
			// Without an offset the scale runs from 0 up. Once zeroed, it becomes symmetric, -max
			// to max, so readings below the captured level still move the needle.
			double minval=magneticFieldMin/magneticFieldSensitivity;
			if (magneticFieldOffset!=0.0)
			{
				title="Magnetic Field (Offset "+String.format("%5.1f",magneticFieldOffset)+") ("+ '\u03BC'+"T)";
				minval=-magneticFieldMax/magneticFieldSensitivity;
			}
			// The needle shows the field minus the offset, scaled by the sensitivity through the
			// limits.
			CreateMeter(magneticField-magneticFieldOffset,minval,
					magneticFieldMax/magneticFieldSensitivity,
					magneticR,title,canvas,paint);	
			//
			Typeface old = paint.getTypeface();
			paint.setTypeface(Typeface.DEFAULT_BOLD);
	  		paint.setColor(Color.rgb(130,130,255));
	  			paint.setTextSize(64);
	  			if (bBigScreen)
	  				paint.setTextSize(120);
	  		// The numeric readout is the smoothed field truncated to an int, without the offset
	  		// subtracted.
	  		String readingText=(int)(magneticField)+" "+'\u03BC'+"T";
	 		Rect bounds=new Rect();
	  		paint.getTextBounds(readingText, 0, readingText.length(), bounds);
	  		// In portrait the reading is centred near the top; in landscape it sits at the left,
	  		// near the bottom.
	  		if (height>width)
	  			canvas.drawText(readingText, (float)( width/2.0-(bounds.right-bounds.left)/2), bounds.bottom-bounds.top+border, paint);	  		  
	  		else	  		 	  			
	  			canvas.drawText(readingText, border, height-border-(bounds.bottom-bounds.top), paint);	  		
	  		// The typeface is restored because mPaint is shared across draws and CreateMeter
	  		// relies on its settings.
	  		paint.setTypeface(old);
		}
    }
}
