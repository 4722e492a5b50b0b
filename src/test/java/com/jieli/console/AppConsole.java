/*
 * Runs the app interactively: main hands this class to JUnitCore so the Robolectric runner sets up
 * the Android environment, and the single test installs a SpeakerStandIn speaker, opens the
 * welcome screen and reads commands from standard input. Each line is split into a command and one
 * argument, acted on through Host or the speaker, and then the looper is pumped for 300 ms and the
 * screen and any new toast are printed. The loop ends on quit or end of input, and an exception
 * from a bad argument ends the test as a failure.
 */
package com.jieli.console;

import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.jieli.bluetoothplayer.WelcomeActivity;
import com.jieli.host.Host;
import com.jieli.stubs.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the app at its welcome screen in Robolectric, with the speaker stand-in, and lets a
 * person drive it from the terminal, one line of standard input at a time. After each line it
 * prints the screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppConsole {
	/**
	 * Printed at start and for any unknown command.
	 */
	private static final String HELP = "commands: tap <id|text> | long <id|text> | back | swipe left|right"
			+ " | time HH:MM | date YYYY-MM-DD | wait <ms> | alarm | remove sd|usb | insert sd|usb | drop"
			+ " | speaker | png <file> | help | quit";

	public static void main(String[] args) {
		// Running through JUnit lets the Robolectric runner and this class's Config apply, and the
		// exit code is 0 only when run() ends without throwing.
		Result result = JUnitCore.runClasses(AppConsole.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The speaker's id and SDK version can be set with -Dspeaker.id and -Dspeaker.sdk; without
		// them it uses AC41_BT_SDK and 1.
		SpeakerStandIn speaker = new SpeakerStandIn(System.getProperty("speaker.id", "AC41_BT_SDK"),
				Integer.getInteger("speaker.sdk", 1));
		speaker.install();
		// A plain instance rather than a rule, since this is the only test and it runs until the
		// user quits.
		Host host = new Host();
		host.start(WelcomeActivity.class);
		// Lets the welcome screen settle before the first screen is printed.
		host.pump(300);
		System.out.println(HELP);
		print(host, 0);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			// Taken before the command so print shows a toast only when this command led to one.
			int toasts = ShadowToast.shownToastCount();
			// At most two parts, so an argument keeps its spaces: "tap Play all" gives the
			// argument "Play all".
			String[] words = line.trim().split("\\s+", 2);
			String arg = words.length > 1 ? words[1] : "";
			switch (words[0]) {
			case "tap":
			case "long":
				if (!host.tap(arg, words[0].equals("long"))) {
					System.out.println("no shown view with id or text \"" + arg + "\"");
				}
				break;
			case "back":
				host.key(KeyEvent.KEYCODE_BACK);
				break;
			case "swipe":
				View container = host.find("layout_mode_container");
				if (container == null) {
					System.out.println("no mode screen to swipe");
				} else {
					// Only "left" gives -300; any other argument swipes right by 300.
					host.swipe(container, arg.equals("left") ? -300 : 300);
				}
				break;
			case "time":
			case "date":
				boolean time = words[0].equals("time");
				// Both pickers are looked up by id on the current screen, and the argument is
				// split on ":" for time and "-" for date.
				View picker = host.find(time ? "layout_rtc_time_ticker" : "layout_rtc_time_date_ticker");
				String[] parts = arg.split(time ? ":" : "-");
				if (picker instanceof TimePicker && parts.length == 2) {
					((TimePicker) picker).setHour(Integer.parseInt(parts[0]));
					((TimePicker) picker).setMinute(Integer.parseInt(parts[1]));
				} else if (picker instanceof DatePicker && parts.length == 3) {
					((DatePicker) picker).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
							Integer.parseInt(parts[2]));
				} else {
					System.out.println("no shown " + words[0] + " picker, or not " + (time ? "HH:MM" : "YYYY-MM-DD"));
				}
				break;
			case "wait":
				// A non-numeric argument throws NumberFormatException, which ends the run as a
				// failure.
				host.pump(Long.parseLong(arg));
				break;
			case "alarm":
				speaker.ringAlarm();
				break;
			case "remove":
			case "insert":
				// The first argument is true only for "sd", so any other argument means usb;
				// insert makes it present and remove takes it out.
				speaker.setStoragePresent(arg.equals("sd"), words[0].equals("insert"));
				break;
			case "drop":
				speaker.drop();
				break;
			case "speaker":
				System.out.println(describe(speaker));
				break;
			case "png":
				// Pumped first so the image shows the screen after pending work has run.
				host.pump(100);
				host.savePng(arg);
				System.out.println("saved " + arg);
				break;
			case "quit":
				// Returning ends the test with success, so main exits with 0.
				return;
			case "":
				break;
			default:
				System.out.println(HELP);
			}
			// Every command, including an empty line, is followed by this pump and a print.
			host.pump(300);
			print(host, toasts);
		}
	}

	/** The stand-in's state on one line. */
	private static String describe(SpeakerStandIn s) {
		// The clock holds six fields and the alarm seven, whose last is the on flag; the frequency
		// is printed divided by ten, so 875 shows as 87.5 MHz.
		int[] c = s.clock(), a = s.alarm();
		return String.format("speaker: mode %s, status %d, volume %d, eq %d, cycle %d, storage %s (usb %s, sd %s),"
				+ " playing %s, frequency %.1f MHz, stations %s, clock %d-%02d-%02d %02d:%02d:%02d,"
				+ " alarm %d-%02d-%02d %02d:%02d mode %d %s, ringing %s, recordings %s",
				s.modeName(), s.status(), s.volume(), s.eq(), s.cycle(), s.storage() == 1 ? "sd" : "usb",
				s.storagePresent(false) ? "in" : "out", s.storagePresent(true) ? "in" : "out", s.playingFileName(),
				s.frequency() / 10.0, s.stations(), c[0], c[1], c[2], c[3], c[4], c[5],
				a[0], a[1], a[2], a[3], a[4], a[5], a[6] == 1 ? "on" : "off", s.alarmRinging() ? "yes" : "no", s.recordings());
	}

	private static void print(Host host, int toastsBefore) {
		System.out.println(host.screen());
		// Only a toast shown since the count was taken is printed.
		if (ShadowToast.shownToastCount() > toastsBefore) {
			System.out.println("-- toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
		System.out.println();
	}
}
