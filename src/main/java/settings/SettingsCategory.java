package settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of settings under one title; a null title shows none.
 */
public final class SettingsCategory {
	private final String key;
	private final String title;
	private final List<Setting<?>> items = new ArrayList<>();

	public SettingsCategory(String key, String title) {
		this.key = key;
		this.title = title;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public List<Setting<?>> getItems() {
		// A read-only view that still shows items added later. Add items through add().
		return Collections.unmodifiableList(items);
	}

	public void add(Setting<?> item) {
		items.add(item);
	}
}
