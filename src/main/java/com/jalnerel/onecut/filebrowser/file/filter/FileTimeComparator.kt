/*
 * Orders file entities newest first by date; a null on either side compares as equal.
 */
package com.jalnerel.onecut.filebrowser.file.filter

import com.jalnerel.onecut.filebrowser.file.entity.FileEntity

class FileTimeComparator : Comparator<FileEntity> {
    override fun compare(b1: FileEntity?, b2: FileEntity?): Int {
        return if (b1 == null || b2 == null)
            0
        else if (b2.date < b1.date)
            -1
        else if (b2.date == b1.date)
            0
        else
            1
    }
}
