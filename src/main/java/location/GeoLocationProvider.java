package location;

/**
 * A source of the device's location, by id.
 */
public final class GeoLocationProvider {
	/**
	 * There is no equals, so two providers with the same id differ. Compare them by getId().
	 */
	public static final GeoLocationProvider defaultProvider = new GeoLocationProvider("pure_android");

	private final String id;

	public GeoLocationProvider(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
