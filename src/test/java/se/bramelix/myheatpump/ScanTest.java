package se.bramelix.myheatpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.webkit.WebView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanTest extends AppTest {

    private ScanQRActivity openScanner() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back-facing camera at index 0 is the camera that the scanner finds to open.
        ShadowCamera.addCameraInfo(0, back);
        StartActivity start = launch(StartActivity.class, null);
        start.findViewById(R.id.start_scan_button).performClick();
        ScanQRActivity scan = launchNext(start, ScanQRActivity.class);
        // The scanner either requests the permission or finishes only after its background
        // platform check returns, so this wait covers both outcomes.
        waitUntil(() -> shadowOf(scan).getLastRequestedPermission() != null || scan.isFinishing());
        return scan;
    }

    private ZXingScannerView grantCamera(ScanQRActivity scan) throws Exception {
        answerPermission(scan, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        // The scanner sets its private mCameraWrapper only once the camera has opened, which
        // happens off the test thread, so the test polls the field by reflection.
        waitUntil(() -> ReflectionHelpers.getField(scanner, "mCameraWrapper") != null);
        return scanner;
    }

    /** The camera sees a QR code holding the text, inside the view finder. */
    private void show(ZXingScannerView scanner, String text) throws Exception {
        CameraWrapper camera = ReflectionHelpers.getField(scanner, "mCameraWrapper");
        CameraPreview preview = ReflectionHelpers.getField(scanner, "mPreview");
        preview.showCameraPreview(); // the preview surface is ready (Robolectric's surface has none)
        Camera.Size size = camera.mCamera.getParameters().getPreviewSize();
        // The view finder in preview coordinates is the only area the scanner decodes, so the code
        // must be drawn inside it.
        Rect finder = scanner.getFramingRectInPreview(size.width, size.height);
        shadowOf(camera.mCamera).invokePreviewCallback(frame(text, size.width, size.height, finder));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera preview frame (NV21) with the QR code inside the view finder. */
    private static byte[] frame(String text, int width, int height, Rect finder) throws Exception {
        int side = Math.min(finder.width(), finder.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 stores a full-size Y brightness plane followed by a half-size interleaved chroma
        // plane, width*height*3/2 bytes in all. For example, 640x480 gives 307200 Y bytes plus
        // 153600 chroma bytes, 460800 in total.
        byte[] data = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the colour plane stays grey; the loop below overwrites only
        // the Y plane.
        java.util.Arrays.fill(data, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Shifts pixel coordinates so the square code with sides of length side is centred
                // on the finder. With side 200 and centre (320,240), pixel (220,140) maps to code
                // cell (0,0).
                int cx = x - finder.centerX() + side / 2, cy = y - finder.centerY() + side / 2;
                // Pixels outside the code's square stay white, which gives the decoder the quiet
                // zone it needs around the code.
                boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                data[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return data;
    }

    @After
    public void restoreSettings() {
        // GlobalSettings is static and outlives a test, so the base URL that the "stage" code
        // changes is put back here.
        GlobalSettings.AppUrlBase = "https://portal.example";
    }

    @Test
    public void boxCodeOpensItsPage() throws Exception {
        standIn = new StandInServer("BX1001", "anna", "hemligt1");
        ScanQRActivity scan = openScanner();
        show(grantCamera(scan), "{\"loggamera\":1,\"serial\":\"BX1001\"}");

        WebActivity page = launchNext(scan, WebActivity.class);
        WebView web = page.findViewById(R.id.app_webview);
        assertEquals("https://portal.example/MyHeatPump/Index?jsonData=%7B%22loggamera%22%3A1%2C%22serial%22%3A%22BX1001%22%7D",
                shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The scanner finishes once it has handed a box code on.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void stageAndUnknownCodesKeepScanning() throws Exception {
        standIn = new StandInServer("BX1001", "anna", "hemligt1");
        ScanQRActivity scan = openScanner();
        ZXingScannerView scanner = grantCamera(scan);

        show(scanner, "stage");
        // "stage" only toasts and switches AppUrlBase to the office host; it neither opens a page
        // nor closes the scanner.
        assertEquals("STAGE", ShadowToast.getTextOfLatestToast());
        assertEquals("https://office.example", GlobalSettings.AppUrlBase);

        show(scanner, "https://example.org/not-a-box");
        // Text that is not a box code only shows the scan-error toast and leaves the scanner open
        // for another try.
        assertEquals("Scanfel, försök igen!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertFalse(scan.isFinishing());

        show(scanner, "{\"loggamera\":1}");
        WebView web = launchNext(scan, WebActivity.class).findViewById(R.id.app_webview);
        // The next box code is built on the switched base URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://office.example/MyHeatPump/Index?jsonData="));
    }

    @Test
    public void platformAnswerAfterPauseWaitsForResume() throws Exception {
        standIn = new StandInServer("BX1001", "anna", "hemligt1");
        List<Runnable> pings = new ArrayList<>();
        // Every AsyncTask is held in this list instead of being run, so the test decides when each
        // platform check runs relative to pause and resume.
        ShadowPausedAsyncTask.overrideExecutor(pings::add);
        ActivityController<ScanQRActivity> scan = start(ScanQRActivity.class, null);
        scan.pause();
        pings.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The answer arrived while the scanner was paused, so no permission may be requested yet.
        assertNull(shadowOf(scan.get()).getLastRequestedPermission());

        scan.resume();
        // Resume queued a second check, and its answer now leads to the camera permission request.
        pings.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void noPlatformOrNoCameraClosesScanner() throws Exception {
        ScanQRActivity offline = openScanner();
        // With no server running the platform check fails, so the scanner toasts and finishes
        // before asking for the camera.
        assertEquals(offline.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());

        standIn = new StandInServer("BX1001", "anna", "hemligt1");
        ScanQRActivity scan = openScanner();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(scan, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        // Denying the camera toasts and sends the user back to StartActivity.
        assertEquals("Ingen kamera!", ShadowToast.getTextOfLatestToast());
        nextStarted(scan, StartActivity.class);
        assertTrue(scan.isFinishing());
    }
}
