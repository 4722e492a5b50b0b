package com.jieli.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.Flags;
import com.jieli.bluetoothplayer.BaseContainerFragment;
import com.jieli.bluetoothplayer.MainTaskActivity;
import com.jieli.bluetoothplayer.MyApplication;
import com.jieli.bluetoothplayer.WelcomeActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part around the app in Robolectric, and no more: starts the activities that
 * the app asks for and hands their results back, answers the Bluetooth enable request (enabled,
 * RESULT_OK) and the Bluetooth settings screen (the user comes back), and keeps the main looper
 * and its clock running while the app's and the speaker's threads work.
 */
public class Host extends ExternalResource {
	/**
	 * Same value as Settings.ACTION_BLUETOOTH_SETTINGS. The caller gets RESULT_CANCELED at once,
	 * as when the user comes back with back, and no activity is put on the stack.
	 */
	private static final String BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
	/**
	 * Every control a test made stays referenced to the end of the run: a collected control's
	 * folder cache closes, in its finalizer, the database handle that all of them share.
	 */
	private static final List<BluetoothControl> KEPT = new ArrayList<>();
	/**
	 * Only this test's controls; KEPT is static and outlives each Host.
	 */
	private final List<BluetoothControl> controls = new ArrayList<>();

	/** One activity on the back stack, with who started it and with which request code. */
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final int requestCode;
		boolean stopped;

		Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	private final List<Entry> stack = new ArrayList<>();

	/** Keeps a control that the test made, and lets go of its socket when the test ends. */
	public BluetoothControl keep(BluetoothControl control) {
		KEPT.add(control);
		controls.add(control);
		return control;
	}

	/** As a test rule: the test's sockets close now, so that no disconnect reaches the next test. */
	@Override
	protected void after() {
		// The application's own control is kept and released too, like the ones the test made.
		keep(((MyApplication) RuntimeEnvironment.getApplication()).getBluetoothControl());
		for (BluetoothControl control : controls) {
			control.releaseSocket();
		}
		// A client thread still handling a packet would race the next test's database.
		for (int i = 0; i < 200 && clientThreadsBusy(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static boolean clientThreadsBusy() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith("com.jieli.bluetoothcontrol.BluetoothClient$")
					&& thread.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the app as the user does (welcome, logo, connect, pairing) and, unless the speaker is
	 * in it already, asks the speaker for the mode (1 bt_case, 2 music, 3 radio, 4 rtc, 5 linein,
	 * 6 record) until that mode's screen is up.
	 */
	public <T extends BaseContainerFragment> T startIn(int mode, Class<T> screen) {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		start(WelcomeActivity.class);
		tap("btlogo", false);
		waitUntil("the main screen", 8000, () -> front() instanceof MainTaskActivity && shown(app) != null);
		if (!screen.isInstance(shown(app))) {
			app.getBluetoothControl().tryToSendControlCmd(Flags.CONTROL_FLAG_MODE, new byte[] { (byte) mode });
			waitUntil(screen.getSimpleName(), 5000, () -> screen.isInstance(shown(app)));
		}
		return screen.cast(shown(app));
	}

	/**
	 * A fragment without a view counts as not shown, so the waits cover the time until its view is
	 * made.
	 */
	private static BaseContainerFragment shown(MyApplication app) {
		BaseContainerFragment fragment = app.getCurrentActivityFragment();
		return fragment != null && fragment.getView() != null ? fragment : null;
	}

	/** Connects the control to the installed speaker, as the connect screen does, without screens. */
	public void connect(BluetoothControl control) {
		control.init();
		// The address is read only after the audio device is known; it is null until then.
		waitUntil("the audio device", 2000, () -> control.getAudioConnectedDevice() != null);
		control.tryToConnectBluetoothSocket(control.getAudioConnectedDevice().getAddress());
		waitUntil("the socket", 5000, control::isConnected);
	}

	public Activity start(Class<? extends Activity> cls) {
		// setup() runs the activity through create, start and resume. With no caller, finishing it
		// sends no result.
		stack.add(new Entry(Robolectric.buildActivity(cls).setup(), null, -1));
		step();
		return front();
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Lets the given time pass, in real time for the threads and on the looper's clock. */
	public void pump(long ms) {
		// Rounds up to whole 10 ms ticks: pump(15) ticks twice, 20 ms on the looper's clock and
		// about 20 ms of sleep.
		for (long t = 0; t < ms; t += 10) {
			tick();
		}
	}

	/** Pumps until the condition holds; fails after timeoutMs. */
	public void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
		// The condition is checked before each tick, so one that already holds returns without
		// ticking. The timeout fires once t passes timeoutMs, after up to timeoutMs + 10 ms of
		// ticks.
		for (long t = 0; !condition.getAsBoolean(); t += 10) {
			if (t > timeoutMs) {
				throw new AssertionError("timed out waiting for " + what + "\n" + screen());
			}
			tick();
		}
	}

	/**
	 * The first step makes activities started since the last step exist before the looper runs.
	 * The second picks up those started by looper tasks. The sleep gives the app's and the
	 * speaker's threads real time.
	 */
	private void tick() {
		step();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		step();
	}

	/** Starts what the activities asked for and closes those that finished. */
	private void step() {
		// Repeats until a pass changes nothing: a new activity may start another or finish at
		// once, and closing one may let its caller start or finish one.
		boolean changed = true;
		while (changed) {
			changed = false;
			// Robolectric keeps one list of started activities; the one in front started them.
			ShadowActivity.IntentForResult next;
			while (front() != null && (next = shadowOf(front()).getNextStartedActivityForResult()) != null) {
				changed |= launch(front(), next.intent, next.requestCode);
			}
			// A copy, because close() removes entries from the stack.
			for (Entry entry : new ArrayList<>(stack)) {
				if (entry.controller.get().isFinishing()) {
					close(entry);
					changed = true;
				}
			}
		}
	}

	private boolean launch(Activity caller, Intent intent, int requestCode) {
		// The adapter is enabled before the result, so the caller sees Bluetooth on when it
		// handles RESULT_OK.
		if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
			return true;
		}
		if (BLUETOOTH_SETTINGS.equals(intent.getAction())) {
			shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			return true;
		}
		if (intent.getComponent() == null) {
			// Returning false leaves changed as it was; the intent was still taken off the list,
			// so the loop moves on.
			return false; // the home screen and the like are outside the app
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The front entry is the caller. It is paused and stopped once, even when it starts
		// several activities in a row.
		Entry top = stack.get(stack.size() - 1);
		if (!top.stopped) {
			top.controller.pause().stop();
			top.stopped = true;
		}
		// The intent goes with it, so the new activity sees the caller's extras.
		stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), caller, requestCode));
		return true;
	}

	private void close(Entry entry) {
		// This is worked out before the removal. Only closing the front entry brings back the one
		// below; a finishing entry lower down leaves the front as it is.
		boolean wasTop = stack.indexOf(entry) == stack.size() - 1;
		stack.remove(entry);
		if (!entry.stopped) {
			entry.controller.pause().stop();
		}
		entry.controller.destroy();
		Entry below = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
		if (below != null && below.stopped) {
			// The result reaches the caller between restart and resume, as on a device, where
			// onActivityResult comes just before onResume.
			below.controller.restart();
		}
		// No result when the test started the activity itself (no caller, request code -1), or
		// when the caller is finishing.
		if (entry.requestCode >= 0 && entry.caller != null && !entry.caller.isFinishing()) {
			ShadowActivity shadow = shadowOf(entry.controller.get());
			shadowOf(entry.caller).callOnActivityResult(entry.requestCode, shadow.getResultCode(),
					shadow.getResultIntent());
		}
		if (below != null && below.stopped) {
			below.controller.resume();
			below.stopped = false;
		}
	}

	/** The root views of every window, the topmost first. */
	public List<View> windows() {
		// Reads the private window list by reflection. It is copied before reversing, so the
		// framework's list is left as it is, and the most recently added window, such as a dialog,
		// comes first.
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			List<View> roots = new ArrayList<>((List<View>) views.get(instance));
			java.util.Collections.reverse(roots);
			return roots;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The shown view whose id name or text is the given key, in the topmost window that has one. */
	public View find(String key) {
		for (View root : windows()) {
			View view = find(root, key);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	/**
	 * A hidden view hides its whole subtree. The first match in depth-first child order wins.
	 */
	private View find(View view, String key) {
		if (!view.isShown()) {
			return null;
		}
		if (key.equals(idName(view))
				|| (view instanceof TextView && key.equals(((TextView) view).getText().toString()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static String idName(View view) {
		// Only ids in the app's resource package (0x7f) are named. Framework and generated ids
		// give null, so they never match a key.
		if (view.getId() == View.NO_ID || view.getId() < 0x7f000000) {
			return null;
		}
		return view.getResources().getResourceEntryName(view.getId());
	}

	/** Taps (or long-taps) the view: a list row through its list, else the nearest clickable view. */
	public boolean tap(String key, boolean longTap) {
		View view = find(key);
		if (view == null) {
			return false;
		}
		// Walks up from the match, so a tap on a row's text goes to the list row or to the nearest
		// clickable parent.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				// A long press that the listener does not take ends as a click when the finger lifts.
				if (!longTap || !list.getOnItemLongClickListener().onItemLongClick(list, v, position, 0)) {
					list.performItemClick(v, position, 0);
				}
				break;
			}
			if (longTap ? v.isLongClickable() : v.isClickable()) {
				if (!longTap || !v.performLongClick()) {
					press(v);
				}
				break;
			}
		}
		step();
		return true;
	}

	/** A finger down and up on the view: its touch listener sees both, and the click follows unless it took them. */
	private static void press(View view) {
		View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
		boolean taken = false;
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(down, down, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
			taken |= listener != null && listener.onTouch(view, event);
			event.recycle();
		}
		if (!taken) {
			view.performClick();
		}
	}

	/** Presses and releases a key in the topmost window. */
	public void key(int keyCode) {
		// Index 0 is the topmost window, so a shown dialog gets the key before its activity.
		View root = windows().get(0);
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		step();
	}

	/** A finger sweeping across the view, 300 px in 100 ms; left when dx is negative. */
	public void swipe(View view, int dx) {
		View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
		long down = SystemClock.uptimeMillis();
		// Starting at 400 going left or 100 going right keeps a 300 px sweep within x 100..400.
		// For dx = -300, x runs 400, 340, …, 100 at down + 0, 20, …, 100 ms.
		float x = dx < 0 ? 400 : 100;
		for (int i = 0; i <= 5; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, x + dx * i / 5f, 300, 0);
			listener.onTouch(view, event);
			event.recycle();
		}
		step();
	}

	public Dialog dialog() {
		// Only the latest dialog is looked at; a dismissed one counts as none.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The activity in front, a dialog when one shows, and each visible view's id and text. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		out.append("== ").append(front() == null ? "(no activity)" : front().getClass().getSimpleName());
		for (View root : windows()) {
			out.append("\n-- window");
			describe(root, out, "  ");
		}
		return out.toString();
	}

	private void describe(View view, StringBuilder out, String indent) {
		if (!view.isShown()) {
			return;
		}
		String id = idName(view);
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
		// A view with neither id nor text is left out, but its children are still described.
		if (id != null || (text != null && !text.isEmpty())) {
			out.append('\n').append(indent).append(view.getClass().getSimpleName());
			if (id != null) {
				out.append(" #").append(id);
			}
			if (text != null) {
				out.append(" \"").append(text).append('"');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out, indent + "  ");
			}
		}
	}

	/** Saves the screen, every window drawn where it stands, as a PNG (needs native graphics). */
	public void savePng(String path) throws IOException {
		// The list is reversed to bottom first, so upper windows are drawn over lower ones. The
		// bottom window sets the size, at least 1 × 1, because createBitmap rejects a zero width
		// or height.
		List<View> roots = windows();
		java.util.Collections.reverse(roots);
		View bottom = roots.get(0);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bottom.getWidth()), Math.max(1, bottom.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int[] at = new int[2];
		for (View root : roots) {
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream file = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
	}
}
