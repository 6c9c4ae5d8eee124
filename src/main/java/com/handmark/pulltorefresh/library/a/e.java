package com.handmark.pulltorefresh.library.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.i;
import com.handmark.pulltorefresh.library.n;
import com.handmark.pulltorefresh.library.t;
import com.handmark.pulltorefresh.library.x;

/**
 * @Description 旋转的上下拉刷新头
 */
public class e extends c {

    /**
     * 是否在下拉中旋转
     */
    private final boolean j;

    /**
     * Rotation pivot: i holds the y coordinate, h holds the x coordinate. Both are half the
     * drawable's intrinsic size and stay 0 until a drawable is set.
     */
    private final Matrix g;
    private float i;
    private float h;

    private final Animation f;

    /**
     * Header whose image rotates. It follows the pull by turning the image's matrix, and spins
     * continuously while refreshing.
     */
    public e(Context context, i mode,
             n scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
        // When false, the image stays still for the first half of the pull and then turns through
        // 180 degrees.
        j = attrs.getBoolean(
                x.PullToRefresh_ptrRotateDrawableWhilePulling,
                true);
        // MATRIX scale type is required, or the image matrix set below is ignored.
        b_3.setScaleType(ImageView.ScaleType.MATRIX);
        //初始化
        g = new Matrix();
        b_3.setImageMatrix(g);

        //初始化动画
        f = new RotateAnimation(0, 720f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // One cycle is two full turns (720 degrees) around the view's centre in 1200 ms, restarted
        // forever until cleared.
        f.setInterpolator(a);
        f.setDuration(1200);
        f.setRepeatCount(Animation.INFINITE);
        f.setRepeatMode(Animation.RESTART);
    }

    /**
     * 重置矩阵
     */
    private void i() {
        if (g != null) {
            g.reset();
            b_3.setImageMatrix(g);
        }
    }

    @Override
    protected void a() {
        // Nothing to do
    }

    @Override
    protected void a(float scaleOfLayout) {
        // Rotating mode: 0.5 gives 45 degrees and 1.0 gives 90. Other mode: 0.5 gives 0, 0.75
        // gives 90, and 1.0 or more gives 180, clamped to 0..180.
        float angle;
        if (j) {
            angle = scaleOfLayout * 90f;
        } else {
            angle = Math.max(0f, Math.min(180f, scaleOfLayout * 360f - 180f));
        }
        g.setRotate(angle, h, i);
        b_3.setImageMatrix(g);
    }

    @Override
    public void a(Drawable imageDrawable) {
        // A null drawable keeps the previous pivot. Example: a 48x32 drawable gives pivot (24,
        // 16).
        if (null != imageDrawable) {
            h = imageDrawable.getIntrinsicWidth() / 2f;
            i = imageDrawable.getIntrinsicHeight() / 2f;
        }
    }

    @Override
    protected void b() {
        b_3.startAnimation(f);
    }

    @Override
    protected void c() {
        // Nothing to do
    }

    @Override
    protected void d() {
        // Stops the spin and resets the matrix, so the next pull starts from zero rotation.
        b_3.clearAnimation();
        i();
    }

    @Override
    protected int getDefaultDrawableResId() {
        return t.default_ptr_rotate;
    }
}
