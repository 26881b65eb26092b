/*
 * Pairs whether a daily identification slot was granted with the resulting usage.
 */
package com.draritro.birdy.service.identification

data class ClientDailyIdentificationReservation(
    val accepted: Boolean,
    val usage: RecognitionUsage,
)
