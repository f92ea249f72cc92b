/*
 * Stacks three children vertically and scrolls the group itself, so the top and bottom children
 * can be shown or hidden around a middle child that scrolls its own content. onInterceptTouchEvent
 * takes over a mostly vertical drag only when the middle child is at an edge or an outer child is
 * partly visible. onTouchEvent then turns each move into a signed delta for handleUp or
 * handleDown. Those two use the window positions gathered by measureRelative to decide whether to
 * scroll the group or pass the delta to the middle child. Flings reach the same two methods frame
 * by frame, whether they start here or come from the middle child through ScrollConsumer.
 */
package com.beldano.notonlydaily.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Scroller
import kotlin.math.abs
import kotlin.math.min

class CustomGroupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {
    /**
     * Drives flings started by this view; only the change of its position between frames is used,
     * as a scroll delta.
     */
    private val scroller = Scroller(context)
    private lateinit var topContainer: View
    /**
     * Set in onLayout, like the other two containers; reading any of them before the first layout
     * throws.
     */
    private lateinit var mainContainer: ChildConsumer
    private lateinit var bottomContainer: View
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Coordinates of the previous event seen while intercepting, used to tell the direction of the
     * next move.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Previous y seen by either touch method; onTouchEvent measures each move delta from it.
     */
    private var lastTouchY = 0f
    private var velocityTracker: VelocityTracker? = null
    private val maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity

    /**
     * Scroller y at the previous frame, so computeScroll can turn the absolute fling position into
     * a per-frame step.
     */
    private var flingY = 0f

    /**
     * 一次偏移可以为负的offset，代表向上偏移多少
     */
    private fun handleDown(offset: Float, fromFling: Boolean): Boolean {
        Log.d(TAG, "handleDown $offset")
        // 第一步，处理下滑底部的认为
        // 第二步，处理下滑主体上滑顶部的认为
        // 第三步，底部上滑，主体下滑，顶部下滑，不进行处理，返回false，交给父类处理
        val realOffset = abs(offset) // 需要处理几个像素

        // When the finger moves down, first hide whatever part of the bottom child is visible,
        // capped at that visible height; e.g. a 200 px bottom child with 150 px below the parent
        // gives max 50, so an 80 px move scrolls the group back by 50 and the other 30 are not
        // passed on.
        if (isOverlapping(bottomContainer)) {
            // 底部需要消耗多少
            val max = bottomContainer.measuredHeight - getExcessBelowParent(bottomContainer)
            Log.d(TAG, "isOverlapping max:$max offset:$realOffset")
            scrollBy(0, -min(max.toFloat(), realOffset).toInt())
            return false
        }
        // When the bottom child is hidden and the middle child is at its top, reveal the top
        // child, by no more than the part still above the parent, so the group stops once it is
        // fully shown.
        if (mainContainer.isArriveTop()) {
            scrollBy(0, -min(realOffset, getOffsetFromParentTop(topContainer).toFloat()).toInt())
            return false
        }
        Log.d(TAG, "!isArriveTop")
        // 在中部，并且没有到达主体顶部，直接消耗
        mainContainer.scrollContent(-realOffset.toInt())
        // Every path in both handlers returns false, so their results carry no consumed state.
        return false
    }

    /**
     * Mirrors handleDown for a positive offset (finger moving up): first hide the visible part of
     * the top child; once the middle child is at its bottom, reveal the bottom child up to the
     * amount still below the parent; otherwise scroll the middle content.
     */
    private fun handleUp(offset: Float, fromFling: Boolean): Boolean {
        Log.d(TAG, "handleUp $offset")

        if (isOverlapping(topContainer)) {
            // Visible height of the top child; e.g. a 300 px top child scrolled up by 100 gives
            // 200, which caps how far this step can hide it.
            val bottomVisibleSize = getOverlapHeight(topContainer)
            Log.d(TAG, "bottomVisibleSize: $bottomVisibleSize，offset: $offset")
            scrollBy(0, min(bottomVisibleSize.toFloat(), offset).toInt())

        } else {
            if (mainContainer.isArriveBottom()) {
                scrollBy(0, min(offset, getExcessBelowParent(bottomContainer).toFloat()).toInt())
            } else {
                mainContainer.scrollContent(offset.toInt())
            }
        }
        return false
    }

    /**
     * Only a move whose vertical change exceeds its horizontal change can be intercepted; a
     * positive y change means the finger moved down.
     */
    private fun shouldIntercept(x: Float, y: Float): Boolean {
        val shouldIntercept = if (abs(x - lastX) < abs(y - lastY)) {
            if (y - lastY > 0f) {
                // down
                canInterceptDown(y)
            } else {
                // up
                canInterceptUp(y)
            }
        } else {
            false
        }
        Log.d(TAG, "Intercept[$shouldIntercept] x=$x, y=$y, lastX=$lastX, lastY=$lastY")
        return shouldIntercept
    }

    /**
     * Take a downward drag when the bottom child still shows, because it must be hidden first, or
     * when the middle child can scroll no further up.
     */
    private fun canInterceptDown(y: Float): Boolean {
        // 已经到顶了， main 无法消耗, 并且主体可以隐藏一部分
        if (isOverlapping(bottomContainer) || mainContainer.isArriveTop()) {
            return true
        }
        return false
    }

    /**
     * Take an upward drag when the top child still shows, or when the middle child can scroll no
     * further down.
     */
    private fun canInterceptUp(y: Float): Boolean {
        // bottom 无法被消费,并且可以隐藏一部分
        if (isOverlapping(topContainer) || mainContainer.isArriveBottom()) {
            return true
        }
        return false
    }

    /**
     * True when the view's top or bottom edge lies strictly inside the parent's vertical span; a
     * view that covers the parent entirely, or whose edges sit exactly on the parent's edges,
     * gives false.
     */
    private fun isOverlapping(view: View): Boolean {
        return measureRelative(view) { relatedTop, viewHeight, parentTop, parentHeight ->
            // 如果 relatedTop 在父布局顶部和底部之间
            if (relatedTop > parentTop && relatedTop < parentTop + parentHeight) {
                return@measureRelative true
            }
            // 计算子 View 底部的位置
            val childBottom = relatedTop + viewHeight

            // 判断子 View 的底部是否在顶部分割线和底部分割线之间
            return@measureRelative childBottom > parentTop && childBottom < parentTop + parentHeight
        }
    }

    /**
     * 获取view在父布局的顶部可见部分的高度
     * 0,如果没有可见
     */
    private fun getOverlapHeight(view: View): Int {
        // Only a bottom edge strictly inside the parent counts; a view whose bottom is at or below
        // the parent's bottom gives 0 here.
        return measureRelative(view) { relatedTop, viewHeight, parentTop, parentHeight ->
            // 计算子 View 底部的位置
            val childBottom = relatedTop + viewHeight

            // 判断子 View 的底部是否在顶部分割线以上
            if (childBottom > parentTop && childBottom < parentTop + parentHeight) {
                // 计算子 View 在顶部可见的部分的高度
                return@measureRelative childBottom - parentTop
            }

            // 子 View 不在顶部可见区域
            return@measureRelative 0
        }
    }

    /**
     * 获取view的顶部相对于父布局顶部的位置
     */
    private fun getOffsetFromParentTop(view: View): Int {
        // Positive while the view's top is above the parent's top, i.e. the part scrolled out of
        // sight; 0 once its top lines up with the parent's.
        return measureRelative(view) { relatedTop, _, parentTop, _ -> parentTop - relatedTop }
    }

    /**
     * 获取view超出父布局底部的部分
     */
    private fun getExcessBelowParent(view: View): Int {
        // Positive while the view extends below the parent; e.g. a 200 px view whose top is 50 px
        // above the parent's bottom gives 150.
        return measureRelative(view) { relatedTop, height, parentTop, parentHeight ->
            relatedTop + height - (parentTop + parentHeight)
        }
    }

    /**
     * Shared buffer reused by every measureRelative call.
     */
    private val location = IntArray(2)
    private fun <T> measureRelative(
        view: View,
        calc: (relatedTop: Int, viewHeight: Int, parentTop: Int, parentHeight: Int) -> T
    ): T {
        // 获取子 View 在窗口中的坐标和尺寸
        view.getLocationInWindow(location)
        // The parent's lookup below overwrites the buffer, so the child's y is copied first; both
        // values are in window coordinates, so the child's top moves with the group's scroll.
        val viewTop = location[1] // 子 View 顶部的 y 坐标
        val viewHeight = view.measuredHeight // 子 View 的高度
        // 获取父布局在窗口中的坐标和尺寸
        getLocationInWindow(location)
        val parentTop = location[1] // 父布局顶部的 y 坐标
        val parentHeight = measuredHeight // 父布局的高度

        return calc(viewTop, viewHeight, parentTop, parentHeight)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {

        val y = event.y
        val x = event.x


        // 这里和child交互时，不进行其他处理，仅仅处理 intercept
        var shouldIntercept = false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops both the group's fling and the middle child's fling, so the
                // finger takes over.
                if (!scroller.isFinished) {
                    scroller.abortAnimation()
                }
                mainContainer.stopScroll()
            }

            MotionEvent.ACTION_UP -> {

            }

            MotionEvent.ACTION_MOVE -> {
                shouldIntercept = shouldIntercept(x, y)
            }

        }

        // Stored for every action, so each move is compared with the previous event and
        // onTouchEvent has a starting point right after interception.
        lastY = y
        lastX = x
        lastTouchY = y

        return shouldIntercept
    }


    // 在 intercept 以及 onTouch 方法中，如果没有特别支持说明，所有的 y 参数都是绝对坐标
    interface ScrollConsumer {
        /**
         * Receives a signed step: a positive value scrolls the content up through handleUp; zero
         * or negative goes to handleDown.
         */
        fun consumeScroll(y: Int)
    }

    /**
     * Contract the middle child must implement; onLayout casts the second child to it.
     */
    interface ChildConsumer {
        fun isArriveTop(): Boolean
        fun isArriveBottom(): Boolean
        fun scrollContent(y: Int)
        fun setScrollConsumer(consumer: ScrollConsumer)
        fun stopScroll()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Exactly three children are required or layout throws, and the second must implement
        // ChildConsumer or the cast fails.
        if (childCount != 3) {
            throw IllegalArgumentException("must be three child")
        }

        topContainer = getChildAt(0)
        mainContainer = getChildAt(1) as ChildConsumer
        // Registered on every layout pass; routes the flings the child forwards into the same
        // handlers that touch moves use.
        mainContainer.setScrollConsumer(object : ScrollConsumer {
            override fun consumeScroll(y: Int) {
                if (y > 0) {
                    handleUp(y.toFloat(), true)
                } else {
                    handleDown(y.toFloat(), true)
                }
            }
        })
        bottomContainer = getChildAt(2)

        // Children are stacked from y 0 at their measured sizes, so the stack can be taller than
        // the group and scrollBy moves within it; e.g. heights 100, 800 and 100 place the bottom
        // child at 900.
        var top = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childLeft = 0
            val childRight = childLeft + child.measuredWidth
            val childBottom = top + child.measuredHeight
            child.layout(childLeft, top, childRight, childBottom)
            top += child.measuredHeight
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Each child is measured against the group's own specs, independently of the others.
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
        }
    }

    private fun startFling(velocityY: Int) {
        Log.d(TAG, "velocityY: $velocityY")
        // Flings from 0 within ±10000; only the change of currY matters, and computeScroll
        // converts it into steps.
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
        // Reset so the first frame's step is measured from the fling's origin.
        flingY = 0f
        invalidate()
    }

    private fun recycleVelocityTracker() {
        velocityTracker?.clear()
        velocityTracker?.recycle()
        velocityTracker = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val y = event.y
        val x = event.x
        // Obtained lazily and recycled on up or cancel, so each gesture starts with empty history.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker?.addMovement(event)
        val handle = when (event.action) {
            // The delta is previous y minus current y: a finger moving up from 500 to 470 gives
            // +30 to handleUp, and a downward move gives a negative value to handleDown.
            MotionEvent.ACTION_MOVE -> {
                // down 正, up 负
                if (y - lastTouchY > 0) {
                    // down
                    handleDown(lastTouchY - y, false)
                } else {
                    handleUp(lastTouchY - y, false)
                }
            }

            MotionEvent.ACTION_UP -> {
                // 处理嵌套滑动
                velocityTracker?.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                // Velocity is in pixels per second, capped at the maximum; a fling starts only
                // above the minimum, and its sign keeps the drag's direction in computeScroll.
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
                super.onTouchEvent(event)
            }
        }
        Log.d(TAG, "handle=$handle")
        // Updated after handling, so the next move is measured from here.
        lastTouchY = y
        return handle
    }

    companion object {
        private const val TAG = "CustomGroupView"
    }

    /**
     * Runs each frame while invalidated; deltaY is previous minus current position, so an upward
     * fling (negative velocity) going from 0 to -35 gives 35 for handleUp.
     */
    override fun computeScroll() {
        super.computeScroll()
        if (scroller.computeScrollOffset()) {
            val y = scroller.currY
            val deltaY = flingY - y

            Log.d(
                TAG,
                "fling ${scroller.currY} ${scroller.currVelocity}, $deltaY"
            )
            if (deltaY > 0) {
                // 往上滑
                handleUp(deltaY, true)
            } else {
                handleDown(deltaY, true)
            }

            flingY = scroller.currY.toFloat()
            // Keeps frames coming until the scroller finishes.
            invalidate()
        }
    }
}
