/*
 * A boolean settings item whose observable value starts as false, unchecked.
 */
package settings;

/**
 * An on/off item.
 */
public final class CheckBoxSetting extends Setting<Boolean> {
	public CheckBoxSetting(String key, String label) {
		super(key, label, false);
	}
}
