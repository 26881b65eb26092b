/*
 * Initial camera tilt and zoom for the footprints map.
 */
package com.draritro.birdy.ui.map

internal const val FOOTPRINTS_MAP_DEFAULT_TILT = 60f
internal const val FOOTPRINTS_MAP_DEFAULT_ZOOM = 14f
