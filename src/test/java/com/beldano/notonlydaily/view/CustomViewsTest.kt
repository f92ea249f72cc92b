/*
 * Checks CustomGroupView and CustomWebView together under Robolectric, using the same three-child
 * stack for every test: a 100 px header, the web view and an 80 px footer. Helpers build touch
 * events 10 ms apart on one clock and send them to a chosen view. The tests cover four areas:
 * layout, how drags split between group scroll and page scroll, intercept decisions, and flings
 * kept going by drawing frames through frames(). Others reach the web view's edge tracking through
 * reflection or its registered bridge.
 */
package com.beldano.notonlydaily.view

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.webkit.JavascriptInterface
import android.widget.TextView
import core.extension.browser.api.script.ScriptBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomViewsTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh activity, views
     * and clock.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val header = TextView(activity)
    private val web = CustomWebView(activity)
    private val footer = TextView(activity)
    private val group = CustomGroupView(activity)
    private var time = SystemClock.uptimeMillis()

    init {
        group.addView(header, LayoutParams(LayoutParams.MATCH_PARENT, 100))
        group.addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        group.addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, 80))
        activity.setContentView(group)
        // Layout only happens once the posted work runs, and the tests read positions right away.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call moves time on 10 ms, so a 20 px step per event is 20 px per 10 ms; x stays 50
     * unless given.
     */
    private fun event(action: Int, y: Float, x: Float = 50f): MotionEvent {
        time += 10
        return MotionEvent.obtain(time, time, action, x, y, 0)
    }

    /** A finger put down at [from] and moved 20 px at a time to [to], still down. */
    private fun drag(from: Float, to: Float) {
        group.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from))
        var y = from
        // The loop stops only on exact equality, so the distance must be a multiple of 20; equal
        // ends send only the down.
        while (y != to) {
            y += if (to > from) 20f else -20f
            group.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, y))
        }
    }

    /** A fast 60 px flick upwards, lifted at once. */
    private fun flick(view: View) {
        // The finger moves 300 to 240 in three events 10 ms apart, then lifts.
        for ((action, y) in listOf(
            MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 280f,
            MotionEvent.ACTION_MOVE to 260f, MotionEvent.ACTION_UP to 240f
        )) {
            view.dispatchTouchEvent(event(action, y))
        }
    }

    @Test
    fun layoutStacksHeaderMainPartAndFooter() {
        assertEquals(0, header.top)
        assertEquals(100, header.bottom)
        // The web view fills the group, so the content is the group's height plus 180 px, which is
        // the most the group can scroll, as checked later with 100 + 80.
        assertEquals(group.measuredHeight, web.measuredHeight)
        assertEquals(100 + web.measuredHeight, footer.top)
        assertEquals(footer.top + 80, footer.bottom)
    }

    @Test
    fun layoutWithOtherThanThreeChildrenThrows() {
        val two = CustomGroupView(activity)
        two.addView(TextView(activity))
        two.addView(CustomWebView(activity))
        // A zero-size measure is enough to get to layout, which rejects two children with this
        // message.
        two.measure(0, 0)
        val error = assertThrows(IllegalArgumentException::class.java) { two.layout(0, 0, 100, 100) }
        assertEquals("must be three child", error.message)
    }

    @Test
    fun dragUpHidesHeaderAndDragDownBringsItBack() {
        // 100 px up, exactly the header's height.
        drag(300f, 200f)
        assertEquals(100, group.scrollY)
        drag(200f, 300f)
        assertEquals(0, group.scrollY)
    }

    @Test
    fun dragScrollsContentBetweenHeaderAndFooterAndStopsAtEnds() {
        drag(400f, 300f)
        // With the header gone, the next 20 px goes to the page and not the group.
        group.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 280f))
        assertEquals(100, group.scrollY)
        assertEquals(20, web.scrollY)
        // 280 more px up, yet the group stops at header plus footer.
        drag(280f, 0f)
        assertEquals(100 + 80, group.scrollY)
        drag(0f, 600f)
        assertEquals(0, group.scrollY)
        assertEquals(0, web.scrollY)
    }

    @Test
    fun interceptTakesOnlyVerticalMovesThatTheGroupCanServe() {
        group.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 300f))
        // Seen from the down at (50, 300), this move goes 40 px sideways and 10 up and is refused;
        // the next is 20 px straight up from it and is taken.
        assertFalse(group.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 290f, 90f)))
        assertTrue(group.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 270f, 90f)))
        // With the header hidden and the page scrolled 20, a downward move is refused.
        group.scrollTo(0, 100)
        web.scrollContent(20)
        assertFalse(group.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 300f, 90f)))
    }

    /** A flick on [view], lifted with the group at [liftedAt], goes on scrolling the group until a new touch. */
    private fun assertFlingGoesOnUntilNewTouch(view: View, liftedAt: Int) {
        flick(view)
        assertEquals(liftedAt, group.scrollY)
        // One 16 ms frame after lifting must move the group further; a new down then freezes it
        // through 500 ms.
        frames(group, 16)
        val moved = group.scrollY
        assertTrue(moved > liftedAt)
        group.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 300f))
        frames(group, 500)
        assertEquals(moved, group.scrollY)
    }

    @Test
    fun flickOnGroupGoesOnAfterFingerLiftsUntilNewTouch() = assertFlingGoesOnUntilNewTouch(group, 40)

    @Test
    fun flickOnWebViewAtItsTopGoesOnInGroupUntilNewTouch() = assertFlingGoesOnUntilNewTouch(web, 0)

    /** What the page engine reports when it scrolls: [clamped] at an edge, else mid-content. */
    private fun pageScrolled(scrollY: Int, clamped: Boolean) {
        // onOverScrolled is reached by reflection, with scrollX 0 and no horizontal clamp.
        CustomWebView::class.java.getDeclaredMethod(
            "onOverScrolled", Int::class.java, Int::class.java, Boolean::class.java, Boolean::class.java
        ).apply { isAccessible = true }.invoke(web, 0, scrollY, false, clamped)
    }

    @Test
    fun webFlingReachingAnEdgeMidwayHandsOnlyTheRestToTheGroup() {
        // At 50 the page is mid-content, so 10 frames of fling leave the group at 0; once the page
        // reports a clamp at 0, a single frame moves the group.
        pageScrolled(50, false)
        flick(web)
        frames(group, 160)
        assertEquals(0, group.scrollY)
        pageScrolled(0, true)
        frames(group, 16)
        assertTrue(group.scrollY in 1..30) // one frame's step, not the 160 ms before it
    }

    @Test
    fun scrollingContentTracksItsTop() {
        web.scrollContent(30)
        assertFalse(web.isArriveTop())
        web.scrollContent(-30)
        assertTrue(web.isArriveTop())
    }

    @Test
    fun pageSizeChangeUpdatesEdgesOncePostedWorkRuns() {
        // The web view registers this bridge under "pageBridge" itself; a size change only updates
        // the bottom edge after the main looper runs its posted work.
        val bridge = shadowOf(web).getJavascriptInterface("pageBridge") as CustomWebView.PageSizeBridge
        bridge.onPageSizeChanged(1f)
        assertFalse(web.isArriveBottom())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.isArriveBottom())
    }

    @Test
    fun addBridgeRegistersCallersObjectAndEvaluateScriptSendsIt() {
        val bridge = object : ScriptBridge {
            @JavascriptInterface
            fun hello() = "hello"
        }
        web.addBridge("app", bridge)
        web.evaluateScript("app.hello()")
        assertSame(bridge, shadowOf(web).getJavascriptInterface("app"))
        // evaluateScript sends the text prefixed with "javascript:", a newline and a space, and
        // the bridge is registered as the very object passed in.
        assertEquals("javascript:\n app.hello()", shadowOf(web).lastEvaluatedJavascript)
    }
}
