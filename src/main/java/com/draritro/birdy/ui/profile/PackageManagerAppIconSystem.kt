/*
 * Switches the launcher icon through PackageManager by enabling the chosen AppIconOption alias and
 * disabling every other one, without killing the app. The current icon is the first explicitly
 * enabled alias, or else RED_WHISKERED_BULBUL unless that alias is disabled. Setting an icon
 * reports success by reading that current value back.
 */
package com.draritro.birdy.ui.profile

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * 用 PackageManager 启用 Alias、禁用其它 Alias 来切换图标
 */
class PackageManagerAppIconSystem(context: Context) : AppIconSystem {
    private val packageManager = context.packageManager
    private val packageName = context.packageName

    /**
     * Aliases still at their default state do not match here, which is why the fallback below is
     * needed.
     */
    override val currentAliasClassName: String? get() {
        // 查找第一个被显式启用的 Alias
        val enabled = AppIconOption.entries.firstOrNull { option ->
            packageManager.getComponentEnabledSetting(component(option)) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
        enabled?.let { return it.aliasClassName }
        // 若无 Alias 被显式启用，默认图标未被禁用时视为当前图标
        val home = AppIconOption.RED_WHISKERED_BULBUL
        val state = packageManager.getComponentEnabledSetting(component(home))
        return if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) home.aliasClassName else null
    }

    override fun setCurrentAliasClassName(aliasClassName: String): Boolean {
        // Unknown names return false before any component is touched.
        val target = AppIconOption.entries.firstOrNull { it.aliasClassName == aliasClassName }
            ?: return false
        return try {
            // Enabling the target first means one alias stays enabled while the others are being
            // disabled.
            packageManager.setComponentEnabledSetting(
                component(target),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            for (option in AppIconOption.entries) {
                if (option == target) continue
                packageManager.setComponentEnabledSetting(
                    component(option),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
            currentAliasClassName == aliasClassName
        } catch (_: RuntimeException) {
            // Aliases already changed before the exception are not restored.
            false
        }
    }

    private fun component(option: AppIconOption): ComponentName =
        ComponentName(packageName, option.aliasClassName)
}
