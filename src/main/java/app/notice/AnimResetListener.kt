package app.notice

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Ends a step of the capsule title's scroll chain: kind 1 puts the scrolled text back at its
 * start before it fades in again, kind 0 closes the chain. A chain that was cancelled meanwhile
 * ([token] no longer current) is left alone.
 */
class AnimResetListener(private val token: Int, private val view: NoticeView, private val kind: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.onAnimationStep(token, if (kind == 1) NoticeView.STEP_REWIND else NoticeView.STEP_CLOSE, null)
    }
}
