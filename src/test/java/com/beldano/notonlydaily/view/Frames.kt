package com.beldano.notonlydaily.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Stand-in for Android's renderer, which Robolectric doesn't run: each frame moves the clock 16 ms
 * and draws the window's views, so that their computeScroll runs as it does on a device.
 */
fun frames(view: View, ms: Long) {
    val root = view.rootView
    // Needs a laid-out root, because createBitmap rejects a zero width or height.
    val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
    // Only whole frames run, so 500 ms gives 31 frames and anything under 16 ms gives none.
    repeat((ms / 16).toInt()) {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        root.draw(canvas)
    }
}
