/*
 * Robolectric tests that drive Magnifier through its lifecycle while playing the parts of the
 * camera and the surface. launch replaces the camera's offered preview sizes before the first
 * layout, and showSurface fires the holder callbacks that start the preview. The tests cover the
 * layout, the choice of preview size, centring, and the camera handover across pause and resume.
 */
package app.magnifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class MagnifierTest {
  ActivityController<Magnifier> controller;

  // Launches the app with the camera offering the given sizes (width, height, ...) before the first layout.
  Magnifier launch(int... sizes) {
    // The controller is kept in a field so a test can later pause and resume the same activity.
    controller = Robolectric.buildActivity(Magnifier.class).create().start().postCreate(null).resume();
    Magnifier magnifier = controller.get();
    Camera.Parameters parameters = magnifier.camera.getParameters();
    ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
    // Clearing the defaults means only the sizes passed in are offered.
    shadow.initSupportedPreviewSizes();
    // Sizes are read in pairs, so an odd count would index past the end of the array.
    for (int i = 0; i < sizes.length; i += 2) {
      shadow.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
    }
    magnifier.camera.setParameters(parameters);
    // The camera is handed over again after its parameters change, before visible() runs the first
    // layout.
    magnifier.preview.setCamera(magnifier.camera);
    controller.visible();
    return magnifier;
  }

  // Plays the device's part: the preview surface appears.
  static void showSurface(Magnifier magnifier) {
    SurfaceHolder holder = magnifier.previewView.getHolder();
    for (SurfaceHolder.Callback callback : shadowOf(magnifier.previewView).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
      // Each callback gets a create and then a change, in the order a real surface would deliver
      // them.
      callback.surfaceChanged(holder, 0, 480, 360);
    }
  }

  static void assertSize(Camera.Size size, int width, int height) {
    // Comparing strings makes a failure show both sizes as width x height.
    assertEquals(width + "x" + height, size.width + "x" + size.height);
  }

  @Test public void startShowsPreviewAboveControls() {
    // setup runs the whole lifecycle through to visible, using the shadow camera's default sizes.
    Magnifier magnifier = Robolectric.buildActivity(Magnifier.class).setup().get();
    assertFalse(shadowOf(magnifier.camera).isReleased());
    assertSame(magnifier.previewView, magnifier.preview.getChildAt(0));
    assertEquals(480, magnifier.preview.getWidth());
    assertTrue(magnifier.preview.getHeight() > 0);
    // The controls must start exactly where the preview ends and reach the bottom of the screen
    // layout.
    assertEquals(magnifier.preview.getBottom(), magnifier.controlsLayout.getTop());
    assertEquals(((View)magnifier.preview.getParent()).getHeight(), magnifier.controlsLayout.getBottom());
  }

  @Test public void surfaceStartsPreviewAtChosenSize() {
    Magnifier magnifier = launch(640, 480, 720, 480);
    showSurface(magnifier);
    assertSame(magnifier.previewView.getHolder(), shadowOf(magnifier.camera).getPreviewDisplay());
    assertSize(magnifier.camera.getParameters().getPreviewSize(), 720, 480);
    assertTrue(shadowOf(magnifier.camera).isPreviewing());
  }

  @Test public void sizeIsNearestRatioOfWideEnoughSizes() {
    // Target (800 * 0.9 - 0) / 480 = 1.5: the narrow 300x200 is passed over and the later 960x640 loses the tie.
    assertSize(launch(300, 200, 640, 480, 720, 480, 960, 640, 800, 480).preview.previewSize, 720, 480);
    // Both offered sizes are 4:3, and the first one listed is expected.
    assertSize(launch(320, 240, 400, 300).preview.previewSize, 320, 240);
  }

  static int[] bounds(View view) {
    return new int[] {view.getLeft(), view.getTop(), view.getRight(), view.getBottom()};
  }

  @Test public void previewIsCentredInItsShape() {
    // A view taller than 640x480's shape: bars top and bottom.
    View child = launch(640, 480).previewView;
    // The parent is the preview, so this is the height available to the child.
    int height = ((View)child.getParent()).getHeight();
    // 640x480 fitted to a width of 480 is 480x360, leaving equal bars above and below.
    assertArrayEquals(new int[] {0, (height - 360) / 2, 480, (height + 360) / 2}, bounds(child));
    // A view wider than 480x800's shape: bars left and right.
    child = launch(480, 800).previewView;
    // 480x800 fitted to the parent's height gives this width, and integer division rounds it down.
    int scaledWidth = 480 * height / 800;
    assertArrayEquals(new int[] {(480 - scaledWidth) / 2, 0, (480 + scaledWidth) / 2, height}, bounds(child));
  }

  @Test public void pauseHandsCameraBackAndResumeRestartsPreview() {
    Magnifier magnifier = launch(640, 480);
    showSurface(magnifier);
    Camera first = magnifier.camera;
    controller.pause();
    // Pause must clear the preview's camera and release the old one.
    assertNull(magnifier.preview.camera);
    assertTrue(shadowOf(first).isReleased());

    controller.resume();
    // Resume opens a new camera, and the surface has to appear again before it previews.
    assertNotSame(first, magnifier.camera);
    assertSame(magnifier.camera, magnifier.preview.camera);
    showSurface(magnifier);
    assertTrue(shadowOf(magnifier.camera).isPreviewing());
  }
}
