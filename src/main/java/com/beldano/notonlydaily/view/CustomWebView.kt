/*
 * A WebView that tracks whether its page is scrolled to its top or bottom and, when a fling runs
 * at such an edge, hands the fling's per-frame steps to the parent's ScrollConsumer.
 * onScrollChanged, onOverScrolled and a page-size JavaScript callback refresh the edge flags, and
 * the parent reads them through isArriveTop and isArriveBottom. A separate Scroller runs beside
 * the WebView's own fling only to produce those steps. For WebContainer it also exposes script
 * bridges and script evaluation.
 */
package com.beldano.notonlydaily.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Scroller
import core.extension.browser.api.WebContainer
import core.extension.browser.api.script.ScriptBridge
import kotlin.math.abs
import kotlin.math.floor

/**
 * 到达边界后，把滑动和惯性滑动交给 CustomGroupView 处理的 WebView
 */
@SuppressLint("JavascriptInterface")
class CustomWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) :
    WebView(context, attrs), CustomGroupView.ChildConsumer, WebContainer {
    /**
     * Runs beside the WebView's own fling; it is used only to measure fling steps for the parent.
     */
    private val scroller = Scroller(context)
    /**
     * The page counts as at its top, not its bottom, until the first scroll or size report
     * recomputes the flags.
     */
    private var arriveTop = true
    private var arriveBottom = false
    private var flingY = 0
    private var velocityTracker: VelocityTracker? = null
    private val maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    interface PageSizeListener {
        fun onSizeChanged(size: Float)
    }
    /**
     * Exposed to page scripts as pageBridge; the annotation is what makes its method callable from
     * JavaScript.
     */
    class PageSizeBridge(private val listener: PageSizeListener) {
        @JavascriptInterface
        fun onPageSizeChanged(size: Float) {
            listener.onSizeChanged(size)
        }
    }

    init {
        addJavascriptInterface(
            PageSizeBridge(object : PageSizeListener {
                override fun onSizeChanged(size: Float) {
                    // JavaScript interface calls arrive off the UI thread, so the flags are
                    // recomputed on it through post; the reported size itself is not used.
                    post {
                        arriveTop = scrollY <= 0
                        arriveBottom =
                            scrollY + measuredHeight >= getScaledContentHeight().toInt()
                    }
                }
            }),
            "pageBridge"
        )
    }

    /**
     * clampedY means the scroll hit a limit: at scrollY 0 that is the top, otherwise the bottom;
     * content shorter than the view also counts as bottom, so both flags can be true.
     */
    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        // 到底部
        arriveBottom = clampedY && (scrollY != 0 || getScaledContentHeight() < measuredHeight)
        // 到顶部
        arriveTop = clampedY && scrollY == 0
        Log.d(TAG, "arriveTop=$arriveTop, arriveBottom=$arriveBottom")
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    override fun isArriveTop(): Boolean {
        return arriveTop
    }

    override fun isArriveBottom(): Boolean {
        return arriveBottom
    }

    override fun scrollContent(y: Int) {
        scrollBy(0, y)
    }

    /**
     * contentHeight is in CSS pixels; multiplying by scale and flooring gives screen pixels that
     * can be compared with scrollY.
     */
    private fun getScaledContentHeight(): Float {
        return floor(contentHeight * scale)
    }

    /**
     * Set by CustomGroupView.onLayout; a fling that reaches computeScroll at an edge before then
     * throws.
     */
    private lateinit var parentConsumer: CustomGroupView.ScrollConsumer

    override fun setScrollConsumer(consumer: CustomGroupView.ScrollConsumer) {
        parentConsumer = consumer
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // 到顶部
        arriveTop = scrollY <= 0
        // E.g. scrollY 1500, height 500 and scaled content 2000 give arriveBottom true.
        arriveBottom = scrollY + measuredHeight >= getScaledContentHeight().toInt()
        Log.d(
            TAG,
            "scrollY=$scrollY, height=$measuredHeight, arriveTop=$arriveTop, arriveBottom=$arriveBottom, contentHeight=${contentHeight * scale}"
        )
        super.onScrollChanged(l, t, oldl, oldt)
    }

    /**
     * Stops only this view's own Scroller, not the WebView's fling.
     */
    override fun stopScroll() {
        if (!scroller.isFinished)
            scroller.abortAnimation()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event still reaches super, so the WebView scrolls as usual; tracking only adds the
        // parallel fling on up.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker?.addMovement(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!scroller.isFinished)
                    scroller.abortAnimation()
                return super.onTouchEvent(event)
            }


            MotionEvent.ACTION_UP -> {
                // 处理嵌套滑动
                velocityTracker?.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                val flingVelocityY = velocityTracker?.yVelocity?.toInt() ?: 0

                if (abs(flingVelocityY) > minFlingVelocity) {
                    startFling(flingVelocityY)
                }
                recycleVelocityTracker()
                return super.onTouchEvent(event)
            }

            MotionEvent.ACTION_CANCEL -> {
                recycleVelocityTracker()
                return super.onTouchEvent(event)
            }

            else -> {
                return super.onTouchEvent(event)
            }
        }
    }

    private fun startFling(velocityY: Int) {
        Log.d(TAG, "velocityY: $velocityY")
        scroller.fling(
            0,
            0,
            0,
            velocityY,
            0,
            0,
            -10000,
            10000
        )
        flingY = 0
        invalidate()
    }

    private fun recycleVelocityTracker() {
        velocityTracker?.clear()
        velocityTracker?.recycle()
        velocityTracker = null
    }

    companion object {
        private const val TAG = "CustomWebView"
    }

    override fun computeScroll() {
        super.computeScroll()
        // At an edge, each frame's step (previous minus current y, positive for an upward fling)
        // goes to the parent, which picks handleUp or handleDown.
        if (arriveBottom || arriveTop) {
            if (scroller.computeScrollOffset()) {
                val y = scroller.currY
                val deltaY = flingY - y
                parentConsumer.consumeScroll(deltaY)
                flingY = scroller.currY
                invalidate()
            }
        } else if (scroller.computeScrollOffset()) {
            // Away from the edges flingY still follows the scroller, so the first step passed on
            // after reaching an edge is one frame's change, not the whole distance so far.
            flingY = scroller.currY
        }
    }

    @SuppressLint("JavascriptInterface")
    override fun addBridge(bridge: String, script: ScriptBridge) {
        addJavascriptInterface(script, bridge)
    }

    override fun evaluateScript(script: String) {
        // The result callback is null, so any value the script returns is dropped.
        evaluateJavascript("javascript:\n $script", null)
    }
}
