package platform;

import i18n.I18n;

/**
 * The host platform the app runs on.
 */
public final class Actor {
	public static final String VERSION = "1.0";

	/**
	 * Created when the class loads, from the runtime check below.
	 */
	public static Actor instance = new Actor(isAndroidRuntime());

	private final boolean android;

	public Actor(boolean android) {
		this.android = android;
	}

	public boolean isAndroid() {
		return android;
	}

	/**
	 * The app's version line of the about and feedback screens (HTML).
	 */
	public String getAboutText() {
		// The translated label, a space, then VERSION, e.g. "Version 1.0".
		return I18n.translate("Version") + " " + VERSION;
	}

	/**
	 * Whether this process runs on Android's runtime.
	 */
	public static boolean isAndroidRuntime() {
		// Calling equals on the literal also copes with a missing property.
		return "Dalvik".equals(System.getProperty("java.vm.name"));
	}
}
