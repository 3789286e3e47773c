/*
 * Plays a short guide animation over a rating layout. Once the first layout pass gives the views
 * their sizes, the indicator image slides in a straight line for one second from its window
 * position to a point computed from the screen size and the content, star and submit view sizes.
 * When that leg reaches its end, all five stars are reset to one image, and a second one-second
 * leg moves the indicator further down. The activity then waits half a second off the main thread
 * and finishes. PointEvaluator supplies the interpolated points, and StarAnimationListener chains
 * the two legs.
 */
package com.jalnerel.onecut.tool.ui

import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.graphics.Point
import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.syretor.android.framework.ui.activity.SyretorActivity
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.analytics.EventTracker
import com.picas.onecut.R
import org.jetbrains.anko.doAsync

class CommentGuideActivity : SyretorActivity() {

    private val logTag = "zl-CommentGuideActivity--"
    private lateinit var indicator: ImageView
    private lateinit var contentTv: TextView
    private lateinit var star1: ImageView
    private lateinit var star2: ImageView
    private lateinit var star3: ImageView
    private lateinit var star4: ImageView
    private lateinit var star5: ImageView
    private lateinit var submit: TextView

    override fun onPause() {
        super.onPause()
        // Passing 0 for both resources turns off the window transition animation while the
        // activity is leaving.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a4)
        EventTracker.getInstance().logEvent("gp_rate_popup_show")
        indicator = findViewById(R.id.cj)
        contentTv = findViewById(R.id.ci)
        star1 = findViewById(R.id.ck)
        star2 = findViewById(R.id.cf)
        star3 = findViewById(R.id.cl)
        star4 = findViewById(R.id.cm)
        star5 = findViewById(R.id.cn)
        submit = findViewById(R.id.co)
        // View sizes and window positions read as zero before layout, so the target points can
        // only be computed inside this callback.
        indicator.viewTreeObserver.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // The listener is removed first, so that later layout passes cannot start the
                // animation again.
                indicator.viewTreeObserver.removeOnGlobalLayoutListener(this)
                animateIndicatorToStar()
            }
        })
    }

    private fun animateIndicatorToStar() {
        val location = IntArray(2)
        indicator.getLocationInWindow(location)
        LogWriter.writeMessage(logTag)
        //中间
        val yCenter = (DensityUtils.getScreenSize(this@CommentGuideActivity).y - DensityUtils.dp2px(this@CommentGuideActivity, 210)) / 2
        // At a density of 3, 35 dp and 23 dp convert to 105 and 69 px, so 645 - 174 = 471.
        val contentBottom = yCenter - DensityUtils.dp2px(this@CommentGuideActivity, 35) - DensityUtils.dp2px(this@CommentGuideActivity, 23)
        val contentTop = contentBottom - contentTv.height
        val firstStarY = contentTop + star1.height / 2
        val xCenter = DensityUtils.getScreenSize(this@CommentGuideActivity).x / 2
        val firstStarLeft = xCenter + DensityUtils.dp2px(this@CommentGuideActivity, 24)
        val firstStarRight = firstStarLeft + star1.width
        // With xCenter 540, 24 dp as 72 px and a 60 px star, the left edge is 612, the right edge
        // 672, and the target X is 702.
        val firstStarX = firstStarRight + star1.width / 2
        //第五颗星星的位置
        val fifthStarContentBottom = yCenter - DensityUtils.dp2px(this@CommentGuideActivity, 35) - DensityUtils.dp2px(this@CommentGuideActivity, 23)
        val fifthStarContentTop = fifthStarContentBottom - contentTv.height
        val fifthStarY = fifthStarContentTop + star1.height / 2
        // This point is the end of the second leg: 42 dp plus the submit view's height below
        // fifthStarY.
        val bottomY = fifthStarY + DensityUtils.dp2px(this@CommentGuideActivity, 42) + submit.height
        LogWriter.writeMessage(logTag)
        val animator1 = ValueAnimator.ofObject(PointEvaluator(), Point(location[0], location[1]), Point(firstStarX, firstStarY))
        animator1.duration = 1000
        animator1.interpolator = LinearInterpolator()
        animator1.repeatCount = 0
        // The first leg's target becomes the second leg's start, so the indicator continues
        // without a jump.
        animator1.addUpdateListener(StarAnimationListener(this, firstStarX, firstStarY, xCenter, bottomY))
        animator1.start()
    }

    private fun resetStars(){
        // This is called only from the listener, when the first leg reaches its end.
        star1.setImageResource(R.mipmap.af)
        star2.setImageResource(R.mipmap.af)
        star3.setImageResource(R.mipmap.af)
        star4.setImageResource(R.mipmap.af)
        star5.setImageResource(R.mipmap.af)
    }

    class PointEvaluator : TypeEvaluator<Point> {
        override fun evaluate(fraction: Float, startValue: Point, endValue: Point): Point {
            // Each coordinate is interpolated in floating point and then truncated. For example,
            // from (0,100) to (100,0) at fraction 0.25, the result is (25,75).
            return Point((startValue.x + (endValue.x - startValue.x) * fraction).toInt(),
                    (startValue.y + (endValue.y - startValue.y) * fraction).toInt())
        }
    }

    /**
     * This nested class reaches the activity's private indicator and resetStars through the passed
     * reference, which Kotlin allows for classes nested in the activity.
     */
    class StarAnimationListener(private val activity: CommentGuideActivity, private val starX: Int, private val starY: Int, private val centerX: Int, private val bottomY: Int) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val point = animation.animatedValue as Point
            activity.indicator.x = point.x.toFloat()
            activity.indicator.y = point.y.toFloat()
            // The final frame starts the second leg; fraction 1 always yields the exact
            // end point.
            if (animation.animatedFraction == 1f) {
                activity.resetStars()
                val animator2 = ValueAnimator.ofObject(PointEvaluator(), Point(starX,starY), Point(centerX, bottomY))
                animator2.duration = 1000
                animator2.interpolator = LinearInterpolator()
                animator2.repeatCount = 0
                animator2.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        val point = animation.animatedValue as Point
                        activity.indicator.x = point.x.toFloat()
                        activity.indicator.y = point.y.toFloat()
                        if (animation.animatedFraction == 1f) {
                            // The half-second sleep runs in a background task, so the UI thread
                            // stays free during the wait.
                            activity.doAsync {
                                Thread.sleep(500)
                                activity.finish()
                            }
                        }
                    }
                })
                animator2.start()
            }
        }
    }
}
