/*
 * Activity that shows a camera preview filling the screen above a strip of controls. onCreate
 * builds the view tree once, with the SurfaceView nested inside CameraPreview. Each resume opens a
 * fresh camera and hands it to the preview. Each pause takes it back before release, so the camera
 * field is only set between resume and pause.
 */
package app.magnifier;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.LinearLayout;

public final class Magnifier extends Activity {
  SurfaceView previewView;
  LinearLayout controlsLayout;

  CameraPreview preview;
  Camera camera;

  @Override protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The preview takes its holder from previewView, so the view comes first.
    previewView = new SurfaceView(this);
    preview = new CameraPreview(this, this);
    preview.addView(previewView);

    controlsLayout = new LinearLayout(this);

    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    // A height of 0 with weight 1 gives the preview whatever height the controls leave.
    screen.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    screen.addView(controlsLayout);
    setContentView(screen);
  }

  @Override protected final void onResume() {
    super.onResume();
    camera = Camera.open();
    preview.setCamera(camera);
  }

  @Override protected final void onPause() {
    super.onPause();
    // The preview lets go first, so the surface's destruction touches no released camera.
    preview.setCamera(null);
    camera.release();
    camera = null;
  }
}
