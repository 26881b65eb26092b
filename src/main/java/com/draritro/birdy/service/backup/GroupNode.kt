/*
 * Pairs a JSONObject value with a birdArchiveId string as one immutable record.
 */
package com.draritro.birdy.service.backup

import org.json.JSONObject

data class GroupNode(val value: JSONObject, val birdArchiveId: String)
