/*
 * Wraps onPcmChanged as a three-argument function object. The context, key, pcm and three state
 * holders are fixed when it is built, and each call supplies the title plus the start and end
 * seconds.
 */
package ru.garveto.next.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class PcmSliderCallback(
    private val context: Context,
    private val key: String,
    private val pcm: Pcm,
    private val volName: MutableState<String>,
    private val lo: MutableState<Int>,
    private val hi: MutableState<Int>,
) : (String, Float, Float) -> Any? {
    override fun invoke(title: String, startSec: Float, endSec: Float): Any? = onPcmChanged(
        context,
        key,
        pcm,
        volName,
        lo,
        hi,
        title,
        startSec,
        endSec
    )
}
