/*
 * Pairs a JSONObject value with a groupArchiveId string as one immutable record.
 */
package com.draritro.birdy.service.backup

import org.json.JSONObject

data class MediaNode(val value: JSONObject, val groupArchiveId: String)
