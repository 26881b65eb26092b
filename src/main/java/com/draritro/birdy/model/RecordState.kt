/*
 * Marks whether a record is still a draft or is complete.
 */
package com.draritro.birdy.model

enum class RecordState {
    DRAFT,
    COMPLETE
}
