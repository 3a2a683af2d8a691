package ch.corridor5.opm;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
