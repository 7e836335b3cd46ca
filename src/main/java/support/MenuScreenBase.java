package support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import settings.SettingsCategory;

/**
 * A screen of settings: a title and the categories that populate fills in, which the settings
 * host shows.
 */
public abstract class MenuScreenBase {
	private final List<SettingsCategory> categories = new ArrayList<>();

	public abstract String getTitle();

	public abstract void populate();

	public List<SettingsCategory> getCategories() {
		// A read-only view. Categories are added only through addCategory.
		return Collections.unmodifiableList(categories);
	}

	/**
	 * Lets populate start from empty, so filling the screen again does not duplicate categories.
	 */
	protected void clear() {
		categories.clear();
	}

	protected void addCategory(SettingsCategory category) {
		categories.add(category);
	}
}
