/*
 * Scales the image uniformly until it covers the padded view area, with no translation, so the
 * top-left corner stays fixed and any overflow is cut off at the right or bottom. Both
 * constructors switch to MATRIX scale type so that the view draws with the matrix built here. The
 * matrix is rebuilt before each frame change and again after each layout.
 */
package com.sydavo.application;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class TopCropImageView extends AppCompatImageView {

  public TopCropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ImageView.ScaleType.MATRIX);
  }

  public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setScaleType(ImageView.ScaleType.MATRIX);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    recomputeImgMatrix();
  }

  @Override
  protected boolean setFrame(int l, int t, int r, int b) {
    recomputeImgMatrix();
    return super.setFrame(l, t, r, b);
  }

  private void recomputeImgMatrix() {
    // Nothing to scale until an image is set.
    if (getDrawable() == null) return;
    final Matrix matrix = getImageMatrix();

    float scale;
    final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
    final int drawableWidth = getDrawable().getIntrinsicWidth();
    final int drawableHeight = getDrawable().getIntrinsicHeight();

    // Scale to fit height.
    if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
      // The cross-multiplied test compares aspect ratios without dividing. A 200x100 image in a
      // 100x100 view gives 20000 > 10000, so the scale is 1.0 and the right half is cropped.
      scale = (float) viewHeight / drawableHeight;
    }
    // Scale to fit width.
    else {
      scale = (float) viewWidth / drawableWidth;
    }

    // Set the scale.
    matrix.setScale(scale, scale);
    setImageMatrix(matrix);
  }
}
