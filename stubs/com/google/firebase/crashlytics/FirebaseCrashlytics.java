package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics is not served here):
 * the five members SoftCrash calls. Nothing is sent anywhere; what it is given is kept in the public
 * fields below, where a test or a reader can see it.
 */
public class FirebaseCrashlytics {

	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public volatile String userId;
	public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, String> customKeys = Collections.synchronizedMap(new LinkedHashMap<>());
	public final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void setUserId(String identifier) {
		userId = identifier;
	}

	public void log(String message) {
		logs.add(message);
	}

	public void setCustomKey(String key, String value) {
		customKeys.put(key, value);
	}

	public void recordException(Throwable throwable) {
		exceptions.add(throwable);
	}
}
