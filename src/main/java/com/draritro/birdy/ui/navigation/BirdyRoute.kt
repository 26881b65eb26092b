/*
 * Defines each navigation destination as a route pattern string. Destinations that take arguments
 * pair a pattern with {placeholders} with a create function that builds the concrete path to
 * navigate to. Text arguments pass through Uri.encode, so spaces or slashes in a name stay inside
 * one path segment. Numeric ids and millisecond dates are inserted as plain digits.
 */
package com.draritro.birdy.ui.navigation

import android.net.Uri

sealed class BirdyRoute(val route: String) {
    data object Home : BirdyRoute("home")
    data object Map : BirdyRoute("map")
    data object Import : BirdyRoute("import")
    data object LifeList : BirdyRoute("life_list")
    data object Guide : BirdyRoute("guide")
    data object Profile : BirdyRoute("profile")
    data object QuickIdentify : BirdyRoute("quick_identify")
    data object ResumeImport : BirdyRoute("import/resume")
    data object MembershipFromImport : BirdyRoute("membership/import")

    data object SpeciesDetail : BirdyRoute("species_detail/{birdId}") {
        fun create(birdId: Long): String = "species_detail/${birdId}"
    }

    data object SpeciesSummary : BirdyRoute("species_summary/{latinName}") {
        fun create(latinName: String): String = "species_summary/${Uri.encode(latinName)}"
    }

    data object BirdGuide : BirdyRoute("bird_guide/{latinName}") {
        fun create(latinName: String): String = "bird_guide/${Uri.encode(latinName)}"
    }

    data object Membership : BirdyRoute("membership")

    data object FullscreenPhoto : BirdyRoute("fullscreen_photo/{identifier}?video={video}") {
        /**
         * The video query is added only when a filename is given: create("a b") gives
         * fullscreen_photo/a%20b, and create("a b", "c.mp4") gives
         * fullscreen_photo/a%20b?video=c.mp4.
         */
        fun create(identifier: String, videoFilename: String? = null): String {
            val base = "fullscreen_photo/${Uri.encode(identifier)}"
            return if (videoFilename == null) base else "$base?video=${Uri.encode(videoFilename)}"
        }
    }

    data object LocationEditor : BirdyRoute("location_editor/{birdId}") {
        fun create(birdId: Long): String = "location_editor/$birdId"
    }

    data object RecordEditor : BirdyRoute("record_editor/{birdId}") {
        fun create(birdId: Long): String = "record_editor/$birdId"
    }

    data object DayDetail : BirdyRoute("day_detail/{dateMillis}") {
        fun create(dateMillis: Long): String = "day_detail/$dateMillis"
    }

    data object DiaryRecordDetail : BirdyRoute("diary_record/{recordIds}") {
        /**
         * All ids share one comma-separated segment: listOf(3, 7) gives diary_record/3,7, and an
         * empty list gives diary_record/ with nothing after the slash.
         */
        fun create(ids: List<Long>): String = "diary_record/${ids.joinToString(",")}"
    }

}
