/*
 * Builds the debug settings screen. Each checkbox starts from the current debug option, and its
 * change listener writes the new value back through a static apply helper that returns Unit to fit
 * the listener's function type. populate rebuilds one "main" category. Which items appear depends
 * on the platform, the debug flag and the device vendor.
 */
package support;

import kotlin.Unit;

import config.GameSpeed;

import device.DeviceInfo;
import device.Vendor;

import i18n.I18n;

import location.GeoLocationProvider;

import platform.Actor;

import settings.CheckBoxSetting;
import settings.ListSetting;
import settings.SettingsCategory;

import yo.core.options.LocationOptions;
import yo.lib.mp.model.options.DebugOptions;

public final class DebugMenu extends MenuScreenBase {
	private final String title = I18n.translate("Debug");

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * Stores the chosen location provider id. A null value throws instead of being stored.
	 */
	private static final Unit applyLocationProvider(String provider) {
		if (provider == null) {
			throw new IllegalStateException("Required value was null.");
		}
		LocationOptions.instance.setProvider(provider);
		return Unit.INSTANCE;
	}

	private static final Unit applyPanelVisible(boolean visible) {
		DebugOptions.INSTANCE.setPanelVisible(visible);
		return Unit.INSTANCE;
	}

	private static final Unit applyLandscapesLockingDisabled(boolean disabled) {
		DebugOptions.INSTANCE.setLandscapesLockingDisabled(disabled);
		return Unit.INSTANCE;
	}

	private static final Unit applyVisibilityVisible(boolean visible) {
		DebugOptions.INSTANCE.setVisibilityVisible(visible);
		return Unit.INSTANCE;
	}

	private static final Unit applySplashAdsDisabled(boolean disabled) {
		DebugOptions.INSTANCE.setSplashAdsDisabled(disabled);
		return Unit.INSTANCE;
	}

	private static final Unit applyNanoMonitorVisible(boolean visible) {
		DebugOptions.INSTANCE.setNanoMonitorVisible(visible);
		return Unit.INSTANCE;
	}

	private static final Unit applyParallaxPanelVisible(boolean visible) {
		DebugOptions.parallax.setPanelVisible(visible);
		return Unit.INSTANCE;
	}

	/**
	 * Values come from the entries built in populate, which are all decimal strings from 6 to 24,
	 * so parseInt succeeds on them; a null value throws before parsing.
	 */
	private static final Unit applyMinHoursToFillScreen(String hours) {
		if (hours == null) {
			throw new IllegalStateException("Required value was null.");
		}
		DebugOptions.INSTANCE.setMinHoursToFillScreen(Integer.parseInt(hours));
		return Unit.INSTANCE;
	}

	@Override
	public void populate() {
		// Clearing first lets populate run again without duplicating categories.
		clear();
		SettingsCategory screen = new SettingsCategory("main", null);
		addCategory(screen);
		CheckBoxSetting nanoMonitorItem = new CheckBoxSetting("nano_monitor", I18n.translate("Nano monitor"));
		nanoMonitorItem.getProperty().setValue(DebugOptions.INSTANCE.isNanoMonitorVisible());
		nanoMonitorItem.getProperty().onChange((visible) -> applyNanoMonitorVisible(visible));
		screen.add(nanoMonitorItem);
		CheckBoxSetting debugPanelItem = new CheckBoxSetting("debug_panel", I18n.translate("Debug panel"));
		debugPanelItem.getProperty().setValue(DebugOptions.INSTANCE.isPanelVisible());
		debugPanelItem.getProperty().onChange((visible) -> applyPanelVisible(visible));
		screen.add(debugPanelItem);
		CheckBoxSetting parallaxPanelItem = new CheckBoxSetting("parallax_panel", I18n.translate("Parallax panel"));
		parallaxPanelItem.getProperty().setValue(DebugOptions.parallax.isPanelVisible());
		parallaxPanelItem.getProperty().onChange((visible) -> applyParallaxPanelVisible(visible));
		screen.add(parallaxPanelItem);
		CheckBoxSetting visibilityItem = new CheckBoxSetting("debug_visibility", I18n.translate("Visibility"));
		visibilityItem.getProperty().setValue(DebugOptions.INSTANCE.isVisibilityVisible());
		visibilityItem.getProperty().onChange((visible) -> applyVisibilityVisible(visible));
		screen.add(visibilityItem);
		CheckBoxSetting lockItem = new CheckBoxSetting("do_not_lock_landscapes", I18n.translate("Do not lock landscapes"));
		lockItem.getProperty().setValue(DebugOptions.INSTANCE.isLandscapesLockingDisabled());
		lockItem.getProperty().onChange((disabled) -> applyLandscapesLockingDisabled(disabled));
		screen.add(lockItem);
		CheckBoxSetting splashAdsItem = new CheckBoxSetting("disable_splash_ads", I18n.translate("No splash-ads"));
		splashAdsItem.getProperty().setValue(DebugOptions.INSTANCE.isSplashAdsDisabled());
		splashAdsItem.getProperty().onChange((disabled) -> applySplashAdsDisabled(disabled));
		screen.add(splashAdsItem);
		if (Actor.instance.isAndroid()) {
			ListSetting item = new ListSetting("geo_location_monitor", I18n.translate("GeoLocation monitor"));
			// The provider list is shown only when the debug flag is set or the device vendor
			// matches the one checked here.
			boolean showInstalledProvider = GameSpeed.debug || DeviceInfo.vendor == Vendor.HUAWEI;
			// When hidden, the item is disabled but never added, and populate returns here, so the
			// minimal-hours item below is not built either.
			if (!showInstalledProvider) {
				item.setEnabled(false);
				return;
			}
			String providerId = LocationOptions.instance.getProvider();
			// An unset provider falls back to the default provider's id, so the list selects that
			// provider.
			if (providerId == null) providerId = GeoLocationProvider.defaultProvider.getId();
			String value = "pure_android";
			String label = "Pure Android";
			item.getEntries().put(value, label);
			// The second entry's key and label switch with the vendor, so the list holds two
			// entries in either case.
			value = DeviceInfo.vendor == Vendor.HUAWEI ? "huawei_fused" : "google_fused";
			label = DeviceInfo.vendor == Vendor.HUAWEI ? "Huawei Fused" : "Google Fused";
			item.getEntries().put(value, label);
			item.getProperty().setValue(providerId);
			item.getProperty().onChange((provider) -> applyLocationProvider(provider));
			screen.add(item);
		}
		ListSetting minHoursItem = new ListSetting("minimal_hours_to_fill_screen",
				I18n.translate("Minimal hours to fill screen"));
		String minHours = "" + DebugOptions.INSTANCE.getMinHoursToFillScreen();
		int minHour = 6;
		int index = 0;
		// Nineteen passes starting from 6 add entries "6" through "24": index 0 adds "6" and index
		// 18 adds "24", each with its value and label as the same text.
		while (index < 19) {
			String value = "" + minHour;
			String label = "" + minHour;
			minHoursItem.getEntries().put(value, label);
			index++;
			minHour++;
		}
		// The current option is selected as its decimal string, e.g. 12 becomes "12", which
		// matches an entry key when the value lies between 6 and 24.
		minHoursItem.getProperty().setValue(minHours);
		minHoursItem.getProperty().onChange((hours) -> applyMinHoursToFillScreen(hours));
		// Without the debug flag the item is disabled and never added, so it stays off the screen.
		if (!GameSpeed.debug) {
			minHoursItem.setEnabled(false);
			return;
		}
		screen.add(minHoursItem);
	}
}
