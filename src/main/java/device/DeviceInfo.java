package device;

import android.os.Build;

import platform.Actor;

/**
 * The device the app runs on: its vendor comes from the manufacturer that Android reports.
 */
public final class DeviceInfo {
	/**
	 * Computed once, at class load. Off the Android runtime it is always OTHER.
	 */
	public static Vendor vendor = Actor.isAndroidRuntime() ? Vendor.of(Build.MANUFACTURER) : Vendor.OTHER;

	private DeviceInfo() {
	}
}
