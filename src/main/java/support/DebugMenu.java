package support;

import common.CompletionResult;

import config.BuildFlags;

import device.DeviceInfo;
import device.Vendor;

import i18n.I18n;

import location.GeoLocationProvider;

import platform.Actor;

import rs.core.event.ObservableValue;

import settings.CheckBoxSetting;
import settings.ListSetting;
import settings.SettingsCategory;

import yo.core.options.LocationOptions;
import yo.lib.mp.model.options.DebugOptions;

/**
 * Debug settings screen. Each item is loaded from DebugOptions or LocationOptions, and its change
 * listener writes the value back.
 */
public final class DebugMenu extends MenuScreenBase {
	private final String title = I18n.translate("Debug");

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * Despite the name, this stores the chosen location provider id, not a language. A null value
	 * throws instead of being stored.
	 */
	private static final CompletionResult applyLanguage(String it) {
		LocationOptions options = LocationOptions.instance;
		if (it == null) {
			throw (new IllegalStateException("Required value was null.".toString()));
		}
		options.setProvider(it);
		return CompletionResult.INSTANCE;
	}

	private static final CompletionResult applyPanelVisible(boolean it) {
		DebugOptions.INSTANCE.setPanelVisible(it);
		return CompletionResult.INSTANCE;
	}

	private static final CompletionResult applyLandscapesLockingDisabled(boolean it) {
		DebugOptions.INSTANCE.setLandscapesLockingDisabled(it);
		return CompletionResult.INSTANCE;
	}

	private static final CompletionResult applyVisibilityVisible(boolean it) {
		DebugOptions.INSTANCE.setVisibilityVisible(it);
		return CompletionResult.INSTANCE;
	}

	private static final CompletionResult applySplashAdsDisabled(boolean it) {
		DebugOptions.INSTANCE.setSplashAdsDisabled(it);
		return CompletionResult.INSTANCE;
	}

	private static final CompletionResult applyNanoMonitorVisible(boolean it) {
		DebugOptions.INSTANCE.setNanoMonitorVisible(it);
		return CompletionResult.INSTANCE;
	}

	private static final CompletionResult applyParallaxPanelVisible(boolean it) {
		DebugOptions.parallax.setPanelVisible(it);
		return CompletionResult.INSTANCE;
	}

	/**
	 * A null value throws. parseInt is safe only for the numeric entries built in populate.
	 */
	private static final CompletionResult applyMinHoursToFillScreen(String it) {
		DebugOptions options = DebugOptions.INSTANCE;
		if (it == null) {
			throw (new IllegalStateException("Required value was null.".toString()));
		}
		String it2 = it;
		options.setMinHoursToFillScreen(Integer.parseInt(it2));
		return CompletionResult.INSTANCE;
	}

	@Override
	public void populate() {
		// Clearing first lets populate be called again without adding duplicate items.
		clear();
		SettingsCategory screen = new SettingsCategory("main", null);
		addCategory(screen);
		CheckBoxSetting nanoMonitorItem = new CheckBoxSetting("nano_monitor", I18n.translate("Nano monitor"));
		ObservableValue nanoMonitorValue = nanoMonitorItem.getProperty();
		DebugOptions it = DebugOptions.INSTANCE;
		nanoMonitorValue.setValue(it.isNanoMonitorVisible());
		nanoMonitorItem.getProperty().onChange((it2) -> applyNanoMonitorVisible((Boolean) it2));
		screen.add(nanoMonitorItem);
		CheckBoxSetting debugPanelItem = new CheckBoxSetting("debug_panel", I18n.translate("Debug panel"));
		CheckBoxSetting debugPanelSetting = debugPanelItem;
		debugPanelSetting.getProperty().setValue(DebugOptions.INSTANCE.isPanelVisible());
		debugPanelSetting.getProperty().onChange((it2) -> applyPanelVisible((Boolean) it2));
		screen.add(debugPanelSetting);
		CheckBoxSetting parallaxPanelItem = new CheckBoxSetting("parallax_panel", I18n.translate("Parallax panel"));
		ObservableValue parallaxPanelValue = parallaxPanelItem.getProperty();
		parallaxPanelValue.setValue(DebugOptions.parallax.isPanelVisible());
		parallaxPanelItem.getProperty().onChange((it2) -> applyParallaxPanelVisible((Boolean) it2));
		screen.add(parallaxPanelItem);
		CheckBoxSetting it3 = new CheckBoxSetting("debug_visibility", I18n.translate("Visibility"));
		CheckBoxSetting visibilityItem = it3;
		visibilityItem.getProperty().setValue(DebugOptions.INSTANCE.isVisibilityVisible());
		visibilityItem.getProperty().onChange((it4) -> applyVisibilityVisible((Boolean) it4));
		screen.add(visibilityItem);
		CheckBoxSetting it5 = new CheckBoxSetting("do_not_lock_landscapes", I18n.translate("Do not lock landscapes"));
		CheckBoxSetting lockItem = it5;
		lockItem.getProperty().setValue(DebugOptions.INSTANCE.isLandscapesLockingDisabled());
		lockItem.getProperty().onChange((it6) -> applyLandscapesLockingDisabled((Boolean) it6));
		screen.add(lockItem);
		CheckBoxSetting it7 = new CheckBoxSetting("disable_splash_ads", I18n.translate("No splash-ads"));
		CheckBoxSetting splashAdsItem = it7;
		splashAdsItem.getProperty().setValue(DebugOptions.INSTANCE.isSplashAdsDisabled());
		splashAdsItem.getProperty().onChange((it8) -> applySplashAdsDisabled((Boolean) it8));
		screen.add(splashAdsItem);
		if (Actor.instance.isAndroid()) {
			ListSetting it9 = new ListSetting("geo_location_monitor", I18n.translate("GeoLocation monitor"));
			ListSetting item = it9;
			// The provider list is enabled only in debug builds or on Huawei devices.
			boolean showInstalledProvider = BuildFlags.debug || DeviceInfo.vendor == Vendor.HUAWEI;
			if (!showInstalledProvider) {
				item.setEnabled(false);
				// This return ends populate early, so on other Android devices the minimal hours
				// item below is never built or added, and the provider item is disabled but not
				// added.
				return;
			}
			String isAndroidSettingsFusedLocation = LocationOptions.instance.getProvider();
			// When no provider is stored, the default provider's id is selected.
			if (isAndroidSettingsFusedLocation == null) isAndroidSettingsFusedLocation = GeoLocationProvider.defaultProvider.getId();
			it9 = item;
			String value = "pure_android";
			String label = "Pure Android";
			it9.getEntries().put(value, label);
			// The fused option is Huawei's on Huawei devices and Google's elsewhere, with matching
			// id and label.
			value = DeviceInfo.vendor == Vendor.HUAWEI ? "huawei_fused" : "google_fused";
			label = DeviceInfo.vendor == Vendor.HUAWEI ? "Huawei Fused" : "Google Fused";
			it9.getEntries().put(value, label);
			it9.getProperty().setValue(isAndroidSettingsFusedLocation);
			it9.getProperty().onChange((it10) -> applyLanguage((String) it10));
			screen.add(item);
		}
		ListSetting debugMinimalHoursToFillScreenItem = new ListSetting("minimal_hours_to_fill_screen",
				I18n.translate("Minimal hours to fill screen"));
		ListSetting minHoursItem = debugMinimalHoursToFillScreenItem;
		// The stored value is turned into text to match the entry keys; a value outside 6 to 24
		// matches no entry.
		String minHours = "" + DebugOptions.INSTANCE.getMinHoursToFillScreen();
		int minHour = 6;
		int index = 0;
		// 19 entries starting at 6, so the choices run from 6 through 24 hours.
		while (index < 19) {
			String value = "" + minHour;
			String label = "" + minHour;
			minHoursItem.getEntries().put(value, label);
			index++;
			minHour++;
		}
		minHoursItem.getProperty().setValue(minHours);
		minHoursItem.getProperty().onChange((it11) -> applyMinHoursToFillScreen((String) it11));
		// Outside debug builds the item is disabled and never added, though its listener is
		// already attached.
		if (!BuildFlags.debug) {
			minHoursItem.setEnabled(false);
			return;
		}
		screen.add(minHoursItem);
	}
}
