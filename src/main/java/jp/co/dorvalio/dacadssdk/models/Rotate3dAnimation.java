/*
 * Turns a view by building a Camera matrix on every frame. The Camera is created in initialize, so
 * the animation must be initialized before its first frame.
 */
package jp.co.dorvalio.dacadssdk.models;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 3D回転アニメーション<br/>
 * Turns the view about its centre, about the Y axis (or the X axis), while its depth moves from 0
 * to depthZ (reverse: from depthZ back to 0).
 */
public class Rotate3dAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    private final boolean mReverse;
    private final boolean mRotateY;
    private Camera mCamera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                             float depthZ, boolean reverse, boolean rotateY) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mDepthZ = depthZ;
        mReverse = reverse;
        mRotateY = rotateY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        // With depthZ 300, at half time the depth is 150 in both directions; at the end it is 300
        // going forward and 0 in reverse.
        float depth = mReverse ? mDepthZ * (1.0f - interpolatedTime) : mDepthZ * interpolatedTime;
        Matrix matrix = t.getMatrix();

        // save and restore keep each frame's translation and rotation from piling onto those of
        // the next frame.
        mCamera.save();
        mCamera.translate(0.0f, 0.0f, depth);
        if (mRotateY) {
            mCamera.rotateY(degrees);
        } else {
            mCamera.rotateX(degrees);
        }
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // Moving the centre to the origin before the camera matrix and back afterwards makes the
        // turn pivot on (centerX, centerY) and not on the view's top-left corner.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
