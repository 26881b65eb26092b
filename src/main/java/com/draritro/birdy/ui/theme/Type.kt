package com.draritro.birdy.ui.theme

import androidx.compose.material3.Typography

/** 以 BirdyType 接管 M3 Typography 各档。 */
val BirdyTypography = Typography(
    headlineLarge = BirdyType.Display,
    titleLarge = BirdyType.TitleFont,
    titleMedium = BirdyType.Headline,
    bodyLarge = BirdyType.BodyFont,
    bodyMedium = BirdyType.Callout,
    labelLarge = BirdyType.SansBody,
    labelMedium = BirdyType.SansMeta,
    labelSmall = BirdyType.SansCaption,
)
