package cn.m4399.ad.component;

/**
 * A page part that sees the back key first: true consumes it.
 */
public interface BackPressInterceptor {
    /**
     * Return false to let the back key go on to the page.
     */
    boolean onBackPressed();
}
