/*
 * Contract for erasing account data stored on this device, such as records and media.
 */
package com.draritro.birdy.service.account

interface LocalAccountDataEraser {
    suspend fun eraseDiaryAndMedia()
}
