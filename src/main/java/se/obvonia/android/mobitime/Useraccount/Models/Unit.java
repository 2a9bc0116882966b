package se.obvonia.android.mobitime.Useraccount.Models;

import android.os.Build;

import se.obvonia.util.ProtocolBufferOutput;

/**
 * The device (unit) that a request comes from: its maker and model, and its Android version.
 */
public class Unit {
	public static final byte KEY_MODEL = 1;
	public static final byte KEY_OS_VERSION = 2;

	public static void WriteUnit(int key, ProtocolBufferOutput output) {
		ProtocolBufferOutput unit = new ProtocolBufferOutput();
		unit.write(KEY_MODEL, Build.MANUFACTURER + " " + Build.MODEL);
		unit.write(KEY_OS_VERSION, "Android " + Build.VERSION.RELEASE);
		output.write(key, unit);
	}
}
