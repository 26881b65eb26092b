package com.draritro.birdy.ui.theme

import androidx.compose.material3.Typography

/** 以 BirdyType 接管 M3 Typography 各档。 */
val BirdyTypography = Typography(
    headlineLarge = BirdyType.display,
    titleLarge = BirdyType.titleFont,
    titleMedium = BirdyType.headline,
    bodyLarge = BirdyType.bodyFont,
    bodyMedium = BirdyType.callout,
    labelLarge = BirdyType.sansBody,
    labelMedium = BirdyType.sansMeta,
    labelSmall = BirdyType.sansCaption,
)
