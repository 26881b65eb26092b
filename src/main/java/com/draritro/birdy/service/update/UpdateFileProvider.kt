/*
 * An empty FileProvider subclass that gives update files a provider class of their own.
 */
package com.draritro.birdy.service.update

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
