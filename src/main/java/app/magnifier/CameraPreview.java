/*
 * Sizes and starts a camera preview inside a ViewGroup, drawing it on the surface of the
 * Magnifier's previewView. setCamera stores the camera and its supported preview sizes and
 * requests layout. onMeasure then picks a preview size, and onLayout centres the first child at
 * that size's aspect ratio. The SurfaceHolder callbacks attach the camera to the surface, apply
 * the chosen size and start the preview, and stop it when the surface is destroyed.
 */
package app.magnifier;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

final class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
  final Magnifier magnifier;

  SurfaceHolder holder;
  Camera camera;

  List<Camera.Size> supportedSizes;

  Camera.Size previewSize;

  CameraPreview(Magnifier magnifier, Context context) {
    super(context);

    this.magnifier = magnifier;

    // Install a SurfaceHolder.Callback so we get notified when the
    // underlying surface is created and destroyed.
    holder = magnifier.previewView.getHolder();
    holder.addCallback(this);
    // Push buffers let the camera feed frames straight into the surface; newer platform versions
    // set this type themselves and ignore the call.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  public final void setCamera(Camera camera) {
    this.camera = camera;
    if (this.camera != null) {
      supportedSizes = camera.getParameters().getSupportedPreviewSizes();

      // The relayout runs onMeasure, which turns supportedSizes into previewSize.
      requestLayout();
    }
  }

  @Override protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (changed && getChildCount() > 0) {
      View child = getChildAt(0);

      final int width  = right - left;
      final int height = bottom - top;

      int previewWidth  = width;
      int previewHeight = height;
      if (previewSize != null) {
        previewWidth  = previewSize.width;
        previewHeight = previewSize.height;
      }

      // Center the child within the parent.
      if (width * previewHeight > height * previewWidth) {
        final int scaledWidth = previewWidth * height / previewHeight;
        child.layout((width - scaledWidth) / 2, 0, (width + scaledWidth) / 2, height);
      }
      else {
        final int scaledHeight = previewHeight * width / previewWidth;
        child.layout(0, (height - scaledHeight) / 2, width, (height + scaledHeight) / 2);
      }
    }
  }

  @Override protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int width  = resolveSize(getSuggestedMinimumWidth(),  widthMeasureSpec);
    final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    setMeasuredDimension(width, height);

    if (supportedSizes != null) {
      previewSize = getOptimalPreviewSize(supportedSizes);
    }
  }

  /**
   * Returns the size, among those at least as wide as the screen, whose ratio is nearest
   * targetRatio. If no size qualifies, bestIndex stays 0 and the first size is returned.
   */
  private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes) {
    if (sizes == null) {
      return null;
    }

    final int controlHeight = magnifier.controlsLayout.getHeight();

    Display display   = magnifier.getWindowManager().getDefaultDisplay();
    int screenWidth   = display.getWidth();
    int screenHeight  = display.getHeight();

    double bestRatio = 0;
    // With a 480x800 screen and 100-pixel controls, the target is (720-100)/480 ≈ 1.29. Between
    // 800x480 (1.67) and 640x480 (1.33), 640x480 wins.
    double targetRatio = (screenHeight * 0.9 - controlHeight) / screenWidth;

    int bestIndex = 0;
    for (int index = 0; index < sizes.size(); index++) {
      Camera.Size size = sizes.get(index);
	    
      if (size.width >= screenWidth) {
        double sizeRatio = (double)size.width / size.height;
	
        // A zero ratio means no size has qualified yet, so the first qualifying size becomes the
        // baseline.
        if (bestRatio == 0) {
          bestRatio = sizeRatio;
          bestIndex = index;
        }

        if (Math.abs(targetRatio - sizeRatio) < Math.abs(targetRatio - bestRatio)) {
          bestRatio = sizeRatio;
          bestIndex = index;
        }
      }
    }

    return sizes.get(bestIndex);
  }

  public final void surfaceCreated(SurfaceHolder holder) {
    // The Surface has been created, now tell the camera where to draw the preview.
    try {
      if (camera != null) {
        camera.setPreviewDisplay(holder);
      }
    }
    catch (IOException exception) {
      Toast.makeText(getContext(), "Can't show the camera preview", Toast.LENGTH_LONG).show();
    }
  }

  public final void surfaceDestroyed(SurfaceHolder holder) {
    // Surface will be destroyed when we return, so stop the preview.
    if (camera != null) {
      camera.stopPreview();
    }
  }

  /**
   * Needs camera and previewSize set before this runs. The size is applied before the preview
   * starts.
   */
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Camera.Parameters parameters = camera.getParameters();
    parameters.setPreviewSize(previewSize.width, previewSize.height);

    requestLayout();

    camera.setParameters(parameters);
    camera.startPreview();
  }
}
