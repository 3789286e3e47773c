package com.jalnerel.onecut.filebrowser.ui.audio

/**
 * Music tab of AudioActivity: the category grid over the music categories.
 */
class AudioFragment : MusicFragment()
