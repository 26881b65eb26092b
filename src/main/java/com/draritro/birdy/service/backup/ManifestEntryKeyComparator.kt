/*
 * Orders map entries by String key only, case-sensitively, so "B" precedes "a".
 */
package com.draritro.birdy.service.backup

class ManifestEntryKeyComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int {
        return a.key.compareTo(b.key)
    }
}
