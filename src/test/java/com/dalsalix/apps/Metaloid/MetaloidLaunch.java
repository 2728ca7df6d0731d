/*
 * Registers a shadow magnetometer before the activity is built so that it already exists when
 * setup runs the activity's start-up callbacks. Each reading from the property is then parsed and
 * delivered to every listener on that sensor. The main looper is drained before anything is drawn.
 * The decor view is then rendered into a bitmap that is written out as a PNG, so the picture
 * reflects every reading that was sent.
 */
package com.dalsalix.apps.Metaloid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: Robolectric does the phone's part. It adds a magnetometer, launches Metaloid as the launcher does,
 * sends the readings given as -Dfield="x,y,z;x,y,z" (μT) about 200 ms apart, and draws the window into
 * target/metaloid.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MetaloidLaunch
{
	@Test
	public void start() throws Exception
	{
		SensorManager sensors =
				(SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(magnetometer);
		Metaloid activity = Robolectric.buildActivity(Metaloid.class).setup().get();
		// With the property unset, the default "" splits into one empty part, which is skipped, so
		// no event is sent; "30,40,0;0,0,150" yields two events.
		for (String reading : System.getProperty("field", "").split(";"))
		{
			if (reading.isBlank())
				continue;
			String[] xyz = reading.split(",");
			float[] values = new float[3];
			// A part with fewer than three numbers throws ArrayIndexOutOfBoundsException, and any
			// numbers past the third are ignored; a non-number throws NumberFormatException.
			for (int i = 0; i < 3; i++)
				values[i] = Float.parseFloat(xyz[i].trim());
			// The pause comes before every event, the first one included.
			Thread.sleep(200);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, values).build());
		}
		// Runs the tasks still queued on the main thread so the view holds the last reading before
		// it is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		File file = new File("target/metaloid.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Metaloid screen: " + file);
	}
}
