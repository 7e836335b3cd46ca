package settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item with one choice of a list; the value is the chosen entry's key.
 */
public final class ListSetting extends Setting<String> {
	private final Map<String, String> entries = new LinkedHashMap<>();

	public ListSetting(String key, String label) {
		// Starts with no entry chosen (null).
		super(key, label, null);
	}

	/**
	 * The choices in order, each key with its label.
	 */
	public Map<String, String> getEntries() {
		// The live map in insertion order. Choices are added to it directly and shown in that
		// order.
		return entries;
	}
}
