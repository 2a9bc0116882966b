package se.obvonia.util;

import java.util.Timer;

/**
 * One shared timer thread for the app's periodic tasks (a daemon, so it never keeps the process alive).
 */
public class OneTimer {

	private static Timer timer;

	public static synchronized Timer instance() {
		if (timer == null)
			timer = new Timer("OneTimer", true);
		return timer;
	}
}
