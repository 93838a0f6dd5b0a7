package com.xyz.popcorn_app

import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

/**
 * A SoundPool that, as on a device, reports each loaded file afterwards on the main thread;
 * Robolectric's own reports none.
 */
@Implements(SoundPool::class)
class DeviceSoundPool : ShadowSoundPool() {
    @Implementation
    override fun load(path: String, priority: Int): Int {
        val soundId = super.load(path, priority)
        Handler(Looper.getMainLooper()).post { notifyPathLoaded(path, true) }
        return soundId
    }
}
