/*
 * Holds the parts of one notification in mutable fields. Each field has a getter and setter pair
 * with no checks, so callers may fill them in any order and read them back unchanged.
 */
package app.notify;

/**
 * What a temperature notification shows; 0 or null where a part is unset.
 */
public final class NotificationContent {
	/**
	 * The int fields stay 0 until set, and the strings stay null. Setters store any value as
	 * given, including null or negatives.
	 */
	private int smallIcon;
	private int iconColor;
	private String title;
	private String timeText;
	private String message;
	private int forecastIcon;

	public int getSmallIcon() {
		return smallIcon;
	}

	public void setSmallIcon(int smallIcon) {
		this.smallIcon = smallIcon;
	}

	public int getIconColor() {
		return iconColor;
	}

	public void setIconColor(int iconColor) {
		this.iconColor = iconColor;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getForecastIcon() {
		return forecastIcon;
	}

	public void setForecastIcon(int forecastIcon) {
		this.forecastIcon = forecastIcon;
	}
}
