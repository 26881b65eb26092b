/*
 * Orders pending rows by capture time, earliest first.
 */
package com.draritro.birdy.ui.import_

/**
 * 按 capturedAt 升序（缺失 capturedAt 的项排在最末尾）。
 */
internal class CapturedAtComparator : Comparator<PendingBirdResult> {
    /**
     * A null time becomes Long.MAX_VALUE, so undated rows tie with each other and sort last.
     */
    override fun compare(a: PendingBirdResult, b: PendingBirdResult): Int =
        compareValues(a.capturedAt ?: Long.MAX_VALUE, b.capturedAt ?: Long.MAX_VALUE)
}
