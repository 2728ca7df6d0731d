/*
 * Before each test, the activity's static settings are restored by reflection, a shadow
 * magnetometer is added, and the activity is built through setup. Helpers reach views by their
 * position in the root layout: banner 0, dial 1, button row 2. The dial is drawn onto a bitmap
 * canvas, and the texts that ShadowCanvas records are read back, so each assertion checks what the
 * dial actually painted. send chains these steps: it delivers an event, redraws the dial and
 * parses the reading text back into an integer.
 */
package com.dalsalix.apps.Metaloid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import com.google.ads.AdView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MetaloidTest
{
	/**
	 * The leading space and the mu sign are used both to recognise the reading text and to cut it
	 * off.
	 */
	private static final String MICROTESLA = " \u03BCT";

	private final SensorManager sensors =
			(SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
	/**
	 * Set in launch and used by every view helper.
	 */
	private ActivityController<Metaloid> controller;
	/**
	 * Holds the shadow of the latest canvas drawn by drawn(); readingEvent relies on its event
	 * indexes matching the list just returned.
	 */
	private ShadowCanvas canvas;

	@Before
	public void launch() throws Exception
	{
		// Metaloid keeps its settings in static fields, which outlive a test in the sandbox.
		reset("magneticField", 0.0);
		// The boxed Double and Boolean values must fit the field types, or Field.set throws
		// IllegalArgumentException.
		reset("magneticFieldOffset", 0.0);
		reset("magneticFieldSensitivity", 1.0);
		reset("bFast", true);
		reset("bSlow", false);
		// Added before setup so the sensor exists when the activity starts.
		shadowOf(sensors).addSensor(magnetometer);
		controller = Robolectric.buildActivity(Metaloid.class).setup();
	}

	private static void reset(String name, Object value) throws Exception
	{
		// A renamed field makes this throw NoSuchFieldException; the fields are static, so the
		// target object is null.
		Field field = Metaloid.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private ViewGroup layout()
	{
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		return (ViewGroup) content.getChildAt(0);
	}

	private Button button(int index)
	{
		// Index 0 is the zero toggle, 1 the response speed and 2 the sensitivity, as the tests
		// below check.
		return (Button) ((ViewGroup) layout().getChildAt(2)).getChildAt(index);
	}

	/** Draws the dial as the screen would and returns the texts it drew. */
	private List<String> drawn()
	{
		// createBitmap throws for a zero width or height, so the dial must already be laid out.
		View dial = layout().getChildAt(1);
		Canvas target = new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888));
		dial.draw(target);
		canvas = shadowOf(target);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			texts.add(canvas.getDrawnTextEvent(i).text);
		return texts;
	}

	private ShadowCanvas.TextHistoryEvent readingEvent()
	{
		List<String> texts = drawn();
		// Returns the first text made of an optional minus, digits and the unit: "50 μT" matches,
		// but the title "Magnetic Field (μT)" does not.
		for (int i = 0; i < texts.size(); i++)
			if (texts.get(i).matches("-?\\d+" + MICROTESLA))
				return canvas.getDrawnTextEvent(i);
		throw new AssertionError("no reading in " + texts);
	}

	/** Sends a magnetometer event after the pause a phone leaves between them and returns the reading shown. */
	private int send(float x, float y, float z) throws InterruptedException
	{
		Thread.sleep(200);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(magnetometer, new float[] {x, y, z}).build());
		String reading = readingEvent().text;
		// "50 μT" has 5 characters and the unit has 3, so substring(0, 2) gives "50".
		return Integer.parseInt(reading.substring(0, reading.length() - MICROTESLA.length()));
	}

	@Test
	public void launchShowsDialButtonsAndBannerAndListensToTheMagnetometerWhileShown()
	{
		assertTrue(layout().getChildAt(0) instanceof AdView);
		assertEquals("UnZeroed", button(0).getText().toString());
		assertEquals("Fast", button(1).getText().toString());
		assertEquals("Coarse", button(2).getText().toString());
		List<String> texts = drawn();
		assertTrue(texts.contains("Magnetic Field (\u03BCT)"));
		assertTrue(texts.contains("0" + MICROTESLA));
		assertTrue(canvas.getDescription().contains("drawable/sand"));
		List<SensorEventListener> listeners = shadowOf(sensors).getListeners();
		// Exactly one listener must be registered, and it must be tied to the magnetometer.
		assertEquals(1, listeners.size());
		assertTrue(shadowOf(sensors).hasListener(listeners.get(0), magnetometer));
		// Leaving the app stops the magnetometer; coming back starts it again.
		controller.pause().stop();
		assertFalse(shadowOf(sensors).hasListener(listeners.get(0)));
		controller.restart().resume();
		assertTrue(shadowOf(sensors).hasListener(listeners.get(0), magnetometer));
	}

	@Test
	public void fieldReadingTakesTheFirstVectorLengthThenSmoothsTowardsTheNext() throws Exception
	{
		// The vector (30, 40, 0) has length √(900 + 1600) = 50, which is shown as is.
		assertEquals(50, send(30, 40, 0));
		int next = send(0, 0, 150);
		// The vector (0, 0, 150) has length 150, so a smoothed reading lies strictly between the
		// two lengths.
		assertTrue("reading " + next, next > 50 && next < 150);
	}

	@Test
	public void zeroTakesTheFieldAsOffsetAndCentresTheDialOnZero() throws Exception
	{
		send(30, 40, 0);
		button(0).performClick();
		assertEquals("Zeroed", button(0).getText().toString());
		List<String> texts = drawn();
		// The offset equals the field of 50 taken before the click; the title carries two spaces
		// before it.
		assertTrue(texts.contains("Magnetic Field (Offset  50.0) (\u03BCT)"));
		assertTrue(texts.containsAll(List.of("-500", "0", "500")));
		button(0).performClick();
		assertEquals("UnZeroed", button(0).getText().toString());
		texts = drawn();
		assertTrue(texts.contains("Magnetic Field (\u03BCT)"));
		assertFalse(texts.contains("-500"));
	}

	@Test
	public void responseCyclesFastSlowMediumAndSlowSmoothsHarder() throws Exception
	{
		send(30, 40, 0);
		int fast = send(0, 0, 150);
		// More than 100 means the reading moved over halfway from 50 towards 150.
		assertTrue("fast " + fast, fast > 100);
		button(1).performClick();
		assertEquals("Slow", button(1).getText().toString());
		int slow = send(30, 40, 0);
		// Sending length 50 again must move the reading less than halfway back; for example, fast
		// = 120 gives a limit of 85.
		assertTrue("slow " + slow + " after " + fast, slow > (fast + 50) / 2);
		button(1).performClick();
		assertEquals("Medium", button(1).getText().toString());
		button(1).performClick();
		assertEquals("Fast", button(1).getText().toString());
	}

	@Test
	public void sensitivityTogglesCoarseAndFineScales()
	{
		assertTrue(drawn().containsAll(List.of("0", "100", "500")));
		button(2).performClick();
		assertEquals("Fine", button(2).getText().toString());
		List<String> texts = drawn();
		// The fine scale labels are a tenth of the coarse ones, so 500 becomes 50.
		assertTrue(texts.containsAll(List.of("0", "10", "50")));
		assertFalse(texts.contains("500"));
		button(2).performClick();
		assertEquals("Coarse", button(2).getText().toString());
		assertTrue(drawn().contains("500"));
	}

	@Test
	public void exitIsInTheOptionsMenuAndOtherItemsAreLeftToTheFramework()
	{
		Menu menu = new RoboMenu(controller.get());
		assertTrue(controller.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		MenuItem exit = menu.findItem(0);
		assertEquals("Exit", exit.getTitle().toString());
		assertEquals(R.drawable.exit, shadowOf(exit.getIcon()).getCreatedFromResId());
		// An item other than Exit (id 0) is not handled here and returns false.
		assertFalse(controller.get().onOptionsItemSelected(new RoboMenuItem(1)));
	}

	@Test
	public void smallScreenDrawsTheBoldReadingBottomLeftThenRestoresTheTypeface()
	{
		ShadowCanvas.TextHistoryEvent reading = readingEvent();
		assertEquals(10f, reading.x, 0f);
		assertEquals(64f, reading.paint.getTextSize(), 0f);
		// The bold reading is drawn last; its typeface must not carry over to the next draw's scale and title.
		assertFalse(Typeface.DEFAULT_BOLD.equals(reading.paint.getTypeface()));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void tallScreenWiderThan400PxCentresADoubledReadingAtTheTop()
	{
		ShadowCanvas.TextHistoryEvent reading = readingEvent();
		// The reading sits right of the small-screen margin of 10 and in the upper half of the
		// dial.
		assertTrue(reading.x > 10f && reading.y < layout().getChildAt(1).getHeight() / 2);
		assertEquals(120f, reading.paint.getTextSize(), 0f);
	}
}
