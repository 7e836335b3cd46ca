package settings;

import rs.core.event.ObservableValue;

/**
 * One item of a settings screen: a key, a label, whether it can be changed, and its value, whose
 * listeners write a change back.
 */
public abstract class Setting<T> {
	private final String key;
	private final String label;
	private final ObservableValue<T> property;
	/**
	 * Enabled until setEnabled(false).
	 */
	private boolean enabled = true;

	protected Setting(String key, String label, T value) {
		this.key = key;
		this.label = label;
		// The property is final, so listeners stay attached for the setting's whole life.
		this.property = new ObservableValue<>(value);
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public ObservableValue<T> getProperty() {
		return property;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
