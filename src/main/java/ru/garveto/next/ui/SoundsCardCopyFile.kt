/*
 * Copies a file to a temporary location and returns that location.
 */
package ru.garveto.next.ui

import java.io.File

/**
 * Overwrites any existing tmp; only the pair's File is used.
 */
suspend fun soundsCardCopyFile(file: Pair<File, String>, tmp: File): File { file.first.copyTo(tmp, overwrite = true); return tmp }
