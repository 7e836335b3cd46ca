package device;

/**
 * Makers of devices whose services the app tells apart.
 */
public enum Vendor {
	HUAWEI,
	OTHER;

	public static Vendor of(String manufacturer) {
		// Case-insensitive. A null manufacturer gives OTHER.
		return "huawei".equalsIgnoreCase(manufacturer) ? HUAWEI : OTHER;
	}
}
