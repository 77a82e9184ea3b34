package com.rallenex.m8;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs M8 in an editor under Robolectric, performs the touches given in m8.touch on
 * the keyboard view, prints the editor's text and the candidates, and saves a PNG of the screen.
 * With m8.screen=settings it opens SettingActivity instead. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class M8Start {
	@Test
	public void start() throws Exception {
		if ("settings".equals(System.getProperty("m8.screen"))) {
			Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
			M8Host.savePng(settings, "target/m8-settings.png");
			System.out.println("settings: target/m8-settings.png");
			return;
		}
		setPrefs(System.getProperty("m8.prefs", ""));
		M8Host host = M8Host.open(System.getProperty("m8.input", "text"));
		for (String touch : System.getProperty("m8.touch", "").trim().split("\\s+")) {
			if (touch.isEmpty())
				continue;
			String[] part = touch.split(":", -1);
			switch (part[0]) {
				case "tap": host.tap(code(part[1])); break;
				case "long": host.longPress(code(part[1])); break;
				case "swipe": host.swipe(code(part[1]), Float.parseFloat(part[2]), Float.parseFloat(part[3])); break;
				case "type": host.type(part[1]); break;
				case "pick": host.pick(Integer.parseInt(part[1])); break;
				default: throw new IllegalArgumentException("unknown touch " + touch);
			}
			System.out.println(touch + " -> text [" + host.text() + "] candidates " + host.candidates());
		}
		System.out.println("text: [" + host.text() + "]");
		System.out.println("candidates: " + host.candidates());
		M8Host.savePng(host.activity, "target/m8-keyboard.png");
		System.out.println("screen: target/m8-keyboard.png");
	}

	/** A key code as a number, or the code of a single character. */
	private static int code(String key) {
		return key.matches("-?\\d+") ? Integer.parseInt(key) : key.codePointAt(0);
	}

	/** name=value pairs separated by commas: true/false, whole numbers, or text. */
	private static void setPrefs(String prefs) {
		if (prefs.trim().isEmpty())
			return;
		String[] pairs = prefs.split(",");
		Object[] settings = new Object[pairs.length * 2];
		for (int i = 0; i < pairs.length; i++) {
			String[] nv = pairs[i].split("=", 2);
			settings[2 * i] = nv[0];
			if (nv[1].equals("true") || nv[1].equals("false"))
				settings[2 * i + 1] = Boolean.parseBoolean(nv[1]);
			else if (nv[1].matches("-?\\d+"))
				settings[2 * i + 1] = Integer.parseInt(nv[1]);
			else
				settings[2 * i + 1] = nv[1];
		}
		M8Host.store(settings);
	}
}
