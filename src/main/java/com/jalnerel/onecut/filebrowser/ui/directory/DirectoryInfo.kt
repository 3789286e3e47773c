/*
 * Holds a directory's name, a size count and the path of its first picture.
 */
package com.jalnerel.onecut.filebrowser.ui.directory

class DirectoryInfo(val name: String, val size: Int, val firstPicPath: String)
