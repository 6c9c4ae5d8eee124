/*
 * Turns the image of a pull-to-refresh header in step with the pull and spins it while refreshing.
 * The constructor switches the image to matrix scaling and builds an endless spin.
 * onLoadingDrawableSet records the drawable's centre as the pivot, and onPullImpl rewrites the
 * matrix to an angle taken from the pull fraction on every move. refreshingImpl starts the spin,
 * and resetImpl stops it and clears the matrix. The matrix and pivot are the state these calls
 * share: until a drawable has been set, the pivot is (0, 0), so pulls turn the image about its
 * top-left corner.
 */
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Orientation;
import com.handmark.pulltorefresh.library.R;

/**
 * @Description 旋转的上下拉刷新头
 */
public class RotateLoadingLayout extends LoadingLayout {

    /**
     * 是否在下拉中旋转
     */
    private final boolean mRotateDrawableWhilePulling;

    /**
     * Rotation pivot: half the drawable's intrinsic size; both stay 0 until a drawable is set.
     */
    private final Matrix mHeaderImageMatrix;
    private float mRotationPivotY;
    private float mRotationPivotX;

    /**
     * Built once in the constructor and reused for every refresh; it turns the whole view rather
     * than the image matrix.
     */
    private final Animation mRotateAnimation;

    /**
     * Header whose image rotates. It follows the pull by turning the image's matrix, and spins
     * continuously while refreshing.
     */
    public RotateLoadingLayout(Context context, Mode mode,
             Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
        // When false, the image stays still for the first half of the pull and then turns through
        // 180 degrees.
        mRotateDrawableWhilePulling = attrs.getBoolean(
                R.styleable.PullToRefresh_ptrRotateDrawableWhilePulling,
                true);
        // MATRIX scale type is required, or the image matrix set below is ignored.
        mHeaderImage.setScaleType(ImageView.ScaleType.MATRIX);
        //初始化
        mHeaderImageMatrix = new Matrix();
        // The same Matrix object is kept for the header's lifetime; later steps change it and set
        // it on the image again each time.
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);

        //初始化动画
        mRotateAnimation = new RotateAnimation(0, 720f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // One cycle is two full turns (720 degrees) around the view's centre in 1200 ms, restarted
        // forever until cleared.
        mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
        mRotateAnimation.setDuration(1200);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
    }

    /**
     * 重置矩阵
     */
    private void resetImageRotation() {
        if (mHeaderImageMatrix != null) {
            mHeaderImageMatrix.reset();
            mHeaderImage.setImageMatrix(mHeaderImageMatrix);
        }
    }

    @Override
    protected void pullToRefreshImpl() {
        // Nothing to do
    }

    @Override
    protected void onPullImpl(float scaleOfLayout) {
        // Rotating mode: 0.5 gives 45 degrees and 1.0 gives 90. Other mode: 0.5 gives 0, 0.75
        // gives 90, and 1.0 or more gives 180, clamped to 0..180.
        float angle;
        if (mRotateDrawableWhilePulling) {
            angle = scaleOfLayout * 90f;
        } else {
            angle = Math.max(0f, Math.min(180f, scaleOfLayout * 360f - 180f));
        }
        // setRotate replaces any earlier transform, so each pull step sets an absolute angle
        // instead of adding to the previous one.
        mHeaderImageMatrix.setRotate(angle, mRotationPivotX, mRotationPivotY);
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);
    }

    @Override
    public void onLoadingDrawableSet(Drawable imageDrawable) {
        // A null drawable keeps the previous pivot. Example: a 48x32 drawable gives pivot (24,
        // 16).
        if (null != imageDrawable) {
            // Drawable.getIntrinsicWidth and getIntrinsicHeight return -1 when a drawable has no
            // intrinsic size, which gives a pivot of -0.5 on that axis.
            mRotationPivotX = imageDrawable.getIntrinsicWidth() / 2f;
            mRotationPivotY = imageDrawable.getIntrinsicHeight() / 2f;
        }
    }

    @Override
    protected void refreshingImpl() {
        // The spin turns the view about its own centre, on top of whatever angle the matrix still
        // holds from the pull.
        mHeaderImage.startAnimation(mRotateAnimation);
    }

    @Override
    protected void releaseToRefreshImpl() {
        // Nothing to do
    }

    @Override
    protected void resetImpl() {
        // Stops the spin and resets the matrix, so the next pull starts from zero rotation.
        mHeaderImage.clearAnimation();
        // Runs after clearAnimation, so the image comes back upright with no spin and no pull
        // angle left.
        resetImageRotation();
    }

    @Override
    protected int getDefaultDrawableResId() {
        return R.drawable.default_ptr_rotate;
    }
}
