package com.draritro.birdy.ui.import_

import android.net.Uri

import com.draritro.birdy.service.photo.MediaImportService

/**
 * 处理一个选中的照片：以描述符 id 与 uri 调用 processUri。
 */
internal suspend fun ImportViewModel.prepareSelectedItem(
        descriptor: ImportSelectionDescriptor,
        uri: Uri,
        knownHashes: Set<String>,
        service: MediaImportService,
    ): SavedImportItem? = processUri(descriptor.id, uri, knownHashes, service)
