package cn.m4399.ad.support.transition;

import android.animation.AnimatorListenerAdapter;

/**
 * Told when a page's fade ends; callers override onAnimationEnd.
 */
public abstract class FadeListener extends AnimatorListenerAdapter {
}
