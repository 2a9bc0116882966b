package se.obvonia.android;

/*
 * What SoftCrash.expect records when an expectation fails
 */
public class SoftCrashExpection extends Exception {
    public SoftCrashExpection(String message) {
        super(message);
    }
}
