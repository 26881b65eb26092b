/*
 * Orders BackupFileIntegrity items by path string, case-sensitively, so "B" precedes "a".
 */
package com.draritro.birdy.service.backup

class ManifestIntegrityPathComparator : Comparator<BackupFileIntegrity> {
    override fun compare(a: BackupFileIntegrity, b: BackupFileIntegrity): Int {
        return a.path.compareTo(b.path)
    }
}
