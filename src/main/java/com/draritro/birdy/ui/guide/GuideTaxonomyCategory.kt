/*
 * Sorts a checklist species into one of seven guide categories, and each category carries a title
 * string resource. The nullable overload maps a missing species to OTHER. Otherwise it passes the
 * species' English and Chinese order and family names to the string overload. That overload
 * normalizes the names and tests a fixed sequence of substring rules, and the first rule that
 * matches wins. Family rules run before order rules, so a family match overrides the order. Names
 * that no rule claims fall to GROUND_BIRDS.
 */
package com.draritro.birdy.ui.guide

import androidx.annotation.StringRes
import com.draritro.birdy.R
import com.draritro.birdy.service.ChecklistSpecies

enum class GuideTaxonomyCategory(@StringRes val titleRes: Int) {
    SONGBIRDS(R.string.guide_category_songbirds),
    WADERS(R.string.guide_category_waders),
    CLIMBERS(R.string.guide_category_climbers),
    GROUND_BIRDS(R.string.guide_category_ground_birds),
    WATERFOWL(R.string.guide_category_waterfowl),
    RAPTORS(R.string.guide_category_raptors),
    OTHER(R.string.guide_category_other);

    companion object {
        fun category(species: ChecklistSpecies?): GuideTaxonomyCategory =
            if (species == null) {
                OTHER
            } else {
                category(
                    order = species.order,
                    orderCn = species.orderCn,
                    family = species.family,
                    familyCn = species.familyCn
                )
            }

        // Matches English and Chinese order/family names, checked in priority order.
        fun category(
            order: String,
            orderCn: String,
            family: String?,
            familyCn: String?
        ): GuideTaxonomyCategory {
            // English names are trimmed and lowercased so the contains checks ignore case. Chinese
            // names are only trimmed, and a null family becomes empty.
            val orderText = order.trim().lowercase()
            val familyText = family.orEmpty().trim().lowercase()
            val orderChineseText = orderCn.trim()
            val familyChineseText = familyCn.orEmpty().trim()

            // The result is OTHER only when all four names are empty. A blank order with any
            // family still goes through the rules below.
            if (
                listOf(orderText, familyText, orderChineseText, familyChineseText)
                    .all { it.isEmpty() }
            ) {
                return OTHER
            }
            // Raptor families are checked first. The Chinese test matches single characters
            // anywhere in the family name, which makes it broader than the English list.
            if (
                familyChineseText.contains("鹰") ||
                familyChineseText.contains("隼") ||
                familyChineseText.contains("鸮") ||
                listOf("accipitridae", "falconidae", "strigidae").any(familyText::contains)
            ) {
                return RAPTORS
            }
            // Wader families are tested before any order rule. For example, a family containing
            // "scolopacidae" yields WADERS here, before the charadriiformes order rule is reached.
            if (
                listOf(
                    "ardeidae",
                    "threskiornithidae",
                    "ciconiidae",
                    "charadriidae",
                    "scolopacidae",
                    "rallidae",
                    "gruidae"
                ).any(familyText::contains) ||
                listOf("鹭科", "鹮科", "鹳科", "鸻科", "鹬科", "秧鸡科", "鹤科").any(familyChineseText::contains)
            ) {
                return WADERS
            }
            if (
                listOf("accipitriformes", "falconiformes", "strigiformes").any(orderText::contains) ||
                listOf("鹰形目", "隼形目", "鸮形目").any(orderChineseText::contains)
            ) {
                return RAPTORS
            }
            // This rule runs after the family rules, so a passeriformes order whose family matched
            // a raptor or wader rule never reaches SONGBIRDS.
            if (orderText.contains("passeriformes") || orderChineseText.contains("雀形目")) {
                return SONGBIRDS
            }
            if (
                listOf(
                    "piciformes",
                    "coraciiformes",
                    "bucerotiformes",
                    "trogoniformes",
                    "psittaciformes"
                ).any(orderText::contains) ||
                listOf("佛法僧目", "犀鸟目", "啄木鸟目", "咬鹃目", "鹦鹉目").any(orderChineseText::contains)
            ) {
                return CLIMBERS
            }
            if (
                listOf(
                    "anseriformes",
                    "podicipediformes",
                    "gaviiformes",
                    "procellariiformes",
                    "phaethontiformes",
                    "suliformes"
                ).any(orderText::contains) ||
                listOf("䴙䴘目", "雁形目", "潜鸟目", "鹱形目", "鹲形目", "鲣鸟目").any(orderChineseText::contains)
            ) {
                return WATERFOWL
            }
            // This is the order-level wader rule. For example, order charadriiformes with no
            // matching family still yields WADERS.
            if (
                listOf(
                    "charadriiformes",
                    "pelecaniformes",
                    "ciconiiformes",
                    "phoenicopteriformes"
                ).any(orderText::contains) ||
                listOf("鸻形目", "鹈形目", "鹳形目", "红鹳目").any(orderChineseText::contains)
            ) {
                return WADERS
            }
            // Non-empty names that no rule matched end here. For example, order "galliformes"
            // gives GROUND_BIRDS.
            return GROUND_BIRDS
        }
    }
}
