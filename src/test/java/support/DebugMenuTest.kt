/*
 * Checks the debug menu's settings: which items appear under given platform, debug and vendor
 * switches, that they show the stored values, and that edits write back to DebugOptions and
 * LocationOptions. Globals a test changes are restored after it.
 */
package support

import config.GameSpeed
import device.DeviceInfo
import device.Vendor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import platform.Actor
import settings.CheckBoxSetting
import settings.ListSetting
import settings.Setting
import yo.core.options.LocationOptions
import yo.lib.mp.model.options.DebugOptions

class DebugMenuTest {
    private val android = Actor.instance

    @After
    fun tearDown() {
        Actor.instance = android
        GameSpeed.debug = false
        DeviceInfo.vendor = Vendor.OTHER
        DebugOptions.isPanelVisible = false
        LocationOptions.instance.provider = null
    }

    private fun items(): List<Setting<*>> {
        // Populating twice must still yield one category, so repeated population replaces rather
        // than appends.
        val menu = DebugMenu()
        menu.populate()
        menu.populate()
        return menu.categories.single().items
    }

    @Test
    fun itemsShowStoredValuesAndWriteChangesBack() {
        Actor.instance = Actor(true)
        GameSpeed.debug = true
        DebugOptions.isPanelVisible = true
        DebugOptions.minHoursToFillScreen = 9
        val items = items()

        assertEquals(listOf("nano_monitor", "debug_panel", "parallax_panel", "debug_visibility", "do_not_lock_landscapes",
            "disable_splash_ads", "geo_location_monitor", "minimal_hours_to_fill_screen"), items.map { it.key })
        // Indices follow the key order above: 0 is the nano monitor, 1 the debug panel, 6 the
        // provider list, 7 the hours list.
        assertEquals(true, items[1].property.value)
        assertEquals(false, items[0].property.value)
        val geo = items[6] as ListSetting
        // With no provider stored, the list shows pure_android; the hours list holds 19 entries
        // and shows 9 as a string, and writing "24" stores the integer 24.
        assertEquals("pure_android", geo.property.value)
        assertEquals(listOf("pure_android", "google_fused"), geo.entries.keys.toList())
        val hours = items[7] as ListSetting
        assertEquals("9", hours.property.value)
        assertEquals(19, hours.entries.size)

        (items[1] as CheckBoxSetting).property.value = false
        assertFalse(DebugOptions.isPanelVisible)
        geo.property.value = "google_fused"
        assertEquals("google_fused", LocationOptions.instance.provider)
        hours.property.value = "24"
        assertEquals(24, DebugOptions.minHoursToFillScreen)
    }

    @Test
    fun releaseBuildsShowOnlyTheCheckBoxesOrHuaweiProvider() {
        Actor.instance = Actor(true)
        // Without the debug switch only the six check boxes appear; a Huawei vendor adds the
        // provider list with huawei_fused in place of google_fused.
        assertEquals(6, items().size)

        DeviceInfo.vendor = Vendor.HUAWEI
        LocationOptions.instance.provider = "huawei_fused"
        val huawei = items()
        assertEquals(7, huawei.size)
        assertEquals(listOf("pure_android", "huawei_fused"), (huawei[6] as ListSetting).entries.keys.toList())
        assertEquals("huawei_fused", huawei[6].property.value)

        Actor.instance = Actor(false)
        GameSpeed.debug = true
        // With GameSpeed.debug on under Actor(false), the hours list ends the menu.
        assertEquals("minimal_hours_to_fill_screen", items().last().key)
    }
}
