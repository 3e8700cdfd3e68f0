/*
 * Robolectric tests of the camera screens. openCameras reaches an ambient's camera module through
 * the module bar. The tests check that a one-camera ambient opens CameraFragment and a two-camera
 * ambient opens MultiCameraFragment, and that pictures refresh through snapshot requests. A tap
 * opens WebFullActivity, where synthetic touch streams drive pan requests to the camera, a double
 * tap saves the picture to external storage, and the drawer runs scenes. Every request is checked
 * in the central's log after a mark, and pictures are recognised by their 64-pixel width.
 */
package com.melbevel.msatoapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.melbevel.App;
import com.melbevel.init.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /** Opens the ambient from the drawer and taps its module bar's camera button (after the arrow when the bar is full). */
    private static Fragment openCameras(HomeActivity home, String ambient) {
        home.findViewById(R.id.central_icon).performClick();
        App.idle();
        App.click(home, ambient);
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.linear_fragment);
        // The camera button is moduleButton[5]. When the bar shows its first five modules it is
        // not attached, and the right arrow in moduleButton[11] pages it in.
        if (main.moduleButton[5].getParent() == null) main.moduleButton[11].performClick();
        main.moduleButton[5].performClick();
        App.idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.module_fragment_layout);
    }

    /** Waits until the stand-in's picture (64 pixels wide) is shown in view, and returns it. */
    private static Bitmap waitForPicture(ImageView view) throws Exception {
        // Returns the bitmap only when it is 64 pixels wide, and null otherwise, so waitFor keeps
        // polling past placeholders.
        return App.waitFor(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 64
                ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null);
    }

    private static ImageView picture(Fragment camera) {
        // The picture is the second child of the fragment's root view.
        return (ImageView) ((ViewGroup) camera.getView()).getChildAt(1);
    }

    private static WebFullActivity openFullScreen(Fragment camera) {
        picture(camera).performClick();
        // The click only records the intent. It is checked, then started with App.start so the
        // activity gets that intent.
        Intent intent = shadowOf(camera.getActivity()).getNextStartedActivity();
        assertEquals(WebFullActivity.class.getName(), intent.getComponent().getClassName());
        return App.start(WebFullActivity.class, intent);
    }

    private static void touch(View view, int action, float x, float y, long time) {
        // Down time is left at 0 and the event time is passed in, so the tests set timing
        // themselves. recycle returns the event to the pool after dispatch.
        MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void oneCameraAmbientShowsItsPictureAndATapOpensItFullScreen() throws Exception {
        HomeActivity home = App.login();
        int mark = App.log(App.CENTRAL).length();
        Fragment camera = openCameras(home, "Garagem");
        assertTrue(camera instanceof CameraFragment);
        assertTrue(App.find(camera.getView(), "Câmera Garagem") != null);
        Bitmap first = waitForPicture(picture(camera));
        // The refresh asks the camera for a snapshot. Waiting for a different bitmap instance
        // shows the picture was replaced, not only shown once.
        App.waitForLog(App.CENTRAL, mark, "HTTP GET /camera3/snapshot.cgi?resolution=32&user=admin&pwd=admin");
        App.waitFor(() -> waitForPicture(picture(camera)) != first);
        WebFullActivity full = openFullScreen(camera);
        // The extras name ambient 3 and camera 0, which the full-screen activity uses to find the
        // camera again.
        assertEquals(3, full.getIntent().getIntExtra(WebFullActivity.AMBIENT_NUMBER_EXTRA, -1));
        assertEquals(0, full.getIntent().getIntExtra(WebFullActivity.CAMERA_NUMBER_EXTRA, -1));
        waitForPicture((ImageView) full.findViewById(R.id.WebFull_imv));
    }

    @Test
    public void twoCameraAmbientShowsBothPicturesAndATapOpensOne() throws Exception {
        HomeActivity home = App.login();
        Fragment multi = openCameras(home, "Sala de Estar");
        assertTrue(multi instanceof MultiCameraFragment);
        waitForPicture((ImageView) multi.getView().findViewById(R.id.multi_cam1));
        waitForPicture((ImageView) multi.getView().findViewById(R.id.multi_cam2));
        // Tapping the second picture replaces the multi view with a single-camera fragment for
        // that camera.
        multi.getView().findViewById(R.id.multi_cam2).performClick();
        App.idle();
        Fragment camera = home.getSupportFragmentManager().findFragmentById(R.id.module_fragment_layout);
        assertTrue(camera instanceof CameraFragment);
        assertTrue(App.find(camera.getView(), "Câmera Varanda") != null);
        waitForPicture(picture(camera));
    }

    @Test
    public void fullScreenDragMovesTheCameraAndReleaseOrFlingStopsIt() throws Exception {
        WebFullActivity full = openFullScreen(openCameras(App.login(), "Garagem"));
        View view = full.findViewById(R.id.WebFull_imv);
        long t = SystemClock.uptimeMillis();
        // Passes are 5000 ms apart, so the second is never read as part of the first gesture.
        for (int vez = 0; vez < 2; vez++, t += 5000) { // the same slow drag moves the camera each time
            int mark = App.log(App.CENTRAL).length();
            touch(view, MotionEvent.ACTION_DOWN, 100, 100, t);
            touch(view, MotionEvent.ACTION_MOVE, 200, 110, t + 50);
            touch(view, MotionEvent.ACTION_MOVE, 300, 110, t + 100);
            // A move at the same point 1800 ms later leaves no velocity at release, so the gesture
            // ends as a drag, not a fling.
            touch(view, MotionEvent.ACTION_MOVE, 300, 110, t + 1900); // held still, so no fling
            touch(view, MotionEvent.ACTION_UP, 300, 110, t + 2000);
            // Both requests must come from the drag: command=4 while it moves, command=5 after
            // release, as the test's name says release stops the camera.
            App.waitForLog(App.CENTRAL, mark, "HTTP GET /camera3/decoder_control.cgi?command=4&user=admin&pwd=admin");
            App.waitForLog(App.CENTRAL, mark, "HTTP GET /camera3/decoder_control.cgi?command=5&user=admin&pwd=admin");
        }
        // t is now 10000 ms past the start, clear of both drags.
        int mark = App.log(App.CENTRAL).length();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, t);
        touch(view, MotionEvent.ACTION_MOVE, 100, 200, t + 10);
        touch(view, MotionEvent.ACTION_MOVE, 100, 300, t + 20);
        // 300 px downward in 30 ms is fast enough for a fling, which sends command=0 and then
        // command=1.
        touch(view, MotionEvent.ACTION_UP, 100, 400, t + 30);
        App.waitForLog(App.CENTRAL, mark, "HTTP GET /camera3/decoder_control.cgi?command=0&");
        App.waitForLog(App.CENTRAL, mark, "HTTP GET /camera3/decoder_control.cgi?command=1&");
    }

    @Test
    public void fullScreenDoubleTapSavesThePictureAndDrawerRunsAScene() throws Exception {
        WebFullActivity full = openFullScreen(openCameras(App.login(), "Garagem"));
        View view = full.findViewById(R.id.WebFull_imv);
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, t);
        touch(view, MotionEvent.ACTION_UP, 100, 100, t + 50);
        // The second tap comes 150 ms after the first, which is within the double-tap window.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, t + 150);
        touch(view, MotionEvent.ACTION_UP, 100, 100, t + 200);
        // Saved pictures go under external storage, in a folder named from the ambient, " - " and
        // the camera's label.
        File dir = new File(Environment.getExternalStorageDirectory(), "MELBEVEL/camera/Garagem - Câmera Garagem");
        // listFiles is null until the folder exists, so polling waits for at least one file to be
        // present.
        File[] saved = App.waitFor(() -> dir.listFiles() != null && dir.listFiles().length > 0 ? dir.listFiles() : null);
        assertTrue(saved[0].length() > 0);

        int mark = App.log(App.CENTRAL).length();
        // "Cenários" opens the activity's drawer list of scenes.
        App.click(full, "Cenários");
        ExpandableListView scenes = (ExpandableListView) full.findViewById(R.id.wfdrawer);
        View row = App.find(scenes, "Abrir Portão");
        while (row.getParent() != scenes) row = (View) row.getParent();
        int position = scenes.getPositionForView(row);
        scenes.performItemClick(row, position, scenes.getItemIdAtPosition(position));
        // The scene goes to the central over TCP under its name.
        App.waitForLog(App.CENTRAL, mark, "TCP {Abrir Portão}");
    }

    @Test
    public void cameraUnreachableOnTheLanIsReachedThroughItsRemoteAddress() throws Exception {
        HomeActivity home = App.login();
        // Port 81 is set on Garagem's first camera before the screen opens, so the local address
        // cannot be reached.
        App.configs(home, 3).getJSONArray("camera").getJSONObject(0).put("porta", 81);
        Fragment camera = openCameras(home, "Garagem");
        // The toast announces the fallback, and the picture still comes through the remote
        // address.
        assertEquals("Câmera não acessível na rede local, tentando acesso remoto.", ShadowToast.getTextOfLatestToast());
        waitForPicture(picture(camera));
    }

    @Test
    public void fullScreenOfACameraGoneFromTheDataStillOpens() throws Exception {
        HomeActivity home = App.login();
        Fragment camera = openCameras(home, "Garagem");
        // Cameras are removed from the ambient's data only after the fragment is open.
        App.configs(home, 3).put("camera", new JSONArray());
        // The full-screen activity must stay open even though its camera is no longer in the data.
        assertFalse(openFullScreen(camera).isFinishing());
    }
}
