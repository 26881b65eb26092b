package com.draritro.birdy.model

import com.draritro.birdy.util.DateFormatters

// Newest day first; within a day, earliest photo first, then by id.
val observationOrder: Comparator<BirdWithPhotos> =
    compareByDescending<BirdWithPhotos> { DateFormatters.startOfDay(it.bird.photoDate) }
        .thenBy { it.bird.photoDate }
        .thenBy { it.bird.id }
