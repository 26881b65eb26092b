/*
 * Returns a BirdPhoto's assetIdentifier through one stateless accessor function.
 */
package com.draritro.birdy.service.backup

import com.draritro.birdy.model.BirdPhoto

internal object AssetIdentifierGetter {
    fun get(photo: BirdPhoto) = photo.assetIdentifier
}
