package com.jieli.console;

import android.view.KeyEvent;
import android.view.View;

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
	private static final String HELP = "commands: tap <id|text> | long <id|text> | back | swipe left|right"
			+ " | wait <ms> | alarm | remove sd|usb | insert sd|usb | png <file> | help | quit";

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppConsole.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		SpeakerStandIn speaker = new SpeakerStandIn("AC41_BT_SDK", 1);
		speaker.install();
		Host host = new Host();
		host.start(WelcomeActivity.class);
		host.pump(300);
		System.out.println(HELP);
		print(host, 0);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			int toasts = ShadowToast.shownToastCount();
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
					host.swipe(container, arg.equals("left") ? -300 : 300);
				}
				break;
			case "wait":
				host.pump(Long.parseLong(arg));
				break;
			case "alarm":
				speaker.ringAlarm();
				break;
			case "remove":
			case "insert":
				speaker.setStoragePresent(arg.equals("sd"), words[0].equals("insert"));
				break;
			case "png":
				host.pump(100);
				host.savePng(arg);
				System.out.println("saved " + arg);
				break;
			case "quit":
				return;
			case "":
				break;
			default:
				System.out.println(HELP);
			}
			host.pump(300);
			print(host, toasts);
		}
	}

	private static void print(Host host, int toastsBefore) {
		System.out.println(host.screen());
		if (ShadowToast.shownToastCount() > toastsBefore) {
			System.out.println("-- toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
		System.out.println();
	}
}
