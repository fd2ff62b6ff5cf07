package app.notice

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

/**
 * Chains the capsule title's animations: kinds 0 to 2 start the [next] animator of the scroll
 * chain, kind 3 shows the [next] text once the old one faded out. A cancelled chain ([token] no
 * longer current) goes no further.
 */
class AnimEndListener<T>(
    private val token: Int,
    private val view: NoticeView,
    private val next: T,
    private val kind: Int,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (kind == 3) {
            view.onAnimationStep(token, NoticeView.STEP_SHOW, next)
        } else {
            view.onAnimationStep(token, NoticeView.STEP_START, next as ValueAnimator)
        }
    }
}
