/*
 * Runs the library end to end in a Robolectric Activity and prints the results instead of
 * asserting them. A CustomGroupView is given a 100 px header, a CustomWebView and an 80 px footer,
 * in that order. The main looper is idled so layout has run before any height is read. A bridge is
 * then registered and a script evaluated. Last, timed touches go to the group: a slow drag up, a
 * slow drag down, and a fast flick followed through 500 ms of drawn frames.
 */
package com.beldano.notonlydaily.example

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams
import android.webkit.JavascriptInterface
import android.widget.TextView
import com.beldano.notonlydaily.view.CustomGroupView
import com.beldano.notonlydaily.view.CustomWebView
import com.beldano.notonlydaily.view.frames
import core.extension.browser.api.script.ScriptBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The library in an Activity, Robolectric being the Android host: `mvn -B -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    class AppBridge : ScriptBridge {
        @JavascriptInterface
        fun greet(name: String) = "hello $name"
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val web = CustomWebView(activity)
        val group = CustomGroupView(activity)
        group.addView(TextView(activity).apply { text = "header" }, LayoutParams(LayoutParams.MATCH_PARENT, 100))
        group.addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        group.addView(TextView(activity).apply { text = "footer" }, LayoutParams(LayoutParams.MATCH_PARENT, 80))
        activity.setContentView(group)
        shadowOf(Looper.getMainLooper()).idle()
        println("layout: header 100 px, web view ${web.measuredHeight} px, footer 80 px")

        web.addBridge("app", AppBridge())
        web.evaluateScript("app.greet('web')")
        println("bridge 'app': ${shadowOf(web).getJavascriptInterface("app")?.javaClass?.simpleName}")
        println("script sent: ${shadowOf(web).lastEvaluatedJavascript?.replace("\n", "\\n")}")

        // Each event advances this clock by its gap and uses it as both down time and event time,
        // so the gaps set how fast a gesture moves.
        var time = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float, gap: Long) {
            time += gap
            group.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 50f, y, 0))
        }
        fun show(what: String) = println(
            "$what: group scrollY=${group.scrollY}, web scrollY=${web.scrollY}, " +
                "top=${web.isArriveTop()}, bottom=${web.isArriveBottom()}"
        )
        fun drag(from: Float, to: Float) {
            send(MotionEvent.ACTION_DOWN, from, 100)
            var y = from
            // The loop stops only on exact equality, so from and to must differ by a multiple of
            // 20; 400 to 0 sends 20 moves.
            while (y != to) {
                y += if (to > from) 20f else -20f
                send(MotionEvent.ACTION_MOVE, y, 100)
            }
            send(MotionEvent.ACTION_UP, y, 1000)
        }
        show("start")
        drag(400f, 0f)
        show("after drag up")
        drag(0f, 600f)
        show("after drag down")
        // These moves come 10 ms apart, 60 px in 30 ms, unlike the drags' 100 ms steps and 1000 ms
        // pause before lifting.
        send(MotionEvent.ACTION_DOWN, 300f, 1000)
        send(MotionEvent.ACTION_MOVE, 280f, 10)
        send(MotionEvent.ACTION_MOVE, 260f, 10)
        send(MotionEvent.ACTION_UP, 240f, 10)
        show("flick, finger lifted")
        // 500 / 16 runs 31 frames of 16 ms each.
        frames(group, 500)
        show("flick, 500 ms later")
    }
}
