/*
 * Repeats a shake animation on a view. startShake waits 1000 ms, plays the rotate animation for
 * type 1 or the translate animation for type 2, and then reposts itself every 2200 ms. Any other
 * type maps to resource id 0, and then nothing is scheduled.
 */
package cn.m4399.ad.advert.action;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.m4399.ad.R;

/**
 * 广告素材图片在推广视图中展现时的动画效果
 */
class ShakeAnimator {
    final int animType;

    /**
     * @param animType 动画类型，1 为旋转，2 为平移
     */
    public ShakeAnimator(int animType) {
        this.animType = animType;
     }

    private int animationResId() {
        int res = 0;
        if (animType == 1) {
            res = R.anim.m4399ad_shake_anim_rotate;
        } else if (animType == 2) {
            res = R.anim.m4399ad_shake_anim_translate;
        }

        return res;
    }

    void startShake(final View view) {
        final int animId = animationResId();
        if (animId != 0) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(view.getContext(), animId);
                    view.startAnimation(animation);
                    // Reposting this same runnable is what makes the shake repeat; nothing in this
                    // class removes it.
                    view.postDelayed(this, 2200);
                }
            }, 1000);
        }
    }
}
