/*
 * Reads a QR code with the camera and passes its contents to WebActivity. Each onResume first
 * pings the platform, and only a successful reply leads to StartCamera. StartCamera gets the
 * camera permission if needed and then calls RunCam, which builds the scanner view once and starts
 * the camera. The permission answer arrives in onRequestPermissionsResult, which either runs the
 * camera or goes back to StartActivity. Each scan result goes to handleResult, which switches the
 * portal base on a "stage" code, accepts a code containing "loggamera":1, or resumes scanning.
 */
package se.bramelix.myheatpump;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import se.bramelix.myheatpump.network.AsyncHttpRequest;

public class ScanQRActivity extends BaseAppCompatActivity implements ZXingScannerView.ResultHandler {

    private static final String TAG = "ScanQRActivity";
    private ZXingScannerView mScannerView;
    /**
     * Kept so that onPause can cancel the ping; a new request replaces it on every resume.
     */
    private AsyncHttpRequest pingRequest;


    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Log.d(TAG,"onCreate");
    }


    void StartCamera() {
        Log.d(TAG,"StartCamera");

        // Below Android 6 (M) the permission is granted at install time, so the camera starts at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (this.checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission to CAMERA has not been granted since before, requesting it.");
                // True when the user has denied the permission before. The dialog explains in
                // Swedish that only QR codes are read, and closing it in any way triggers the
                // request.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                    Log.d(TAG, "Rationale expected");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Kamera");
                    builder.setPositiveButton("OK", null);
                    builder.setMessage("För att kunna scanna en QR-kod behöver appen tillgång till kameran. Inga fotografier tas endast QR-koder läses av.");

                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                            }
                        }
                    });
                    builder.show();
                } else {
                    Log.d(TAG, "No rationale expected, asking for permission.");
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                }
                // In this case the camera starts later from onRequestPermissionsResult, not here.
                return;
            }
        }

        RunCam();
    }

    void RunCam() {
        // The view is built and set as the content only once; later resumes just restart its
        // camera.
        if (mScannerView == null) {
            mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
            setContentView(mScannerView);                // Set the scanner view as the content view
            mScannerView.setAutoFocus(true);
            mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        }

        mScannerView.startCamera();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
                switch (requestCode) {
                    case MY_PERMISSIONS_REQUEST_CAMERA:
                    {
                        // If request is cancelled, the result arrays are empty.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            RunCam();
                        } else {
                            // On denial a short toast is shown and StartActivity is started in a
                            // fresh task, which clears this task.
                            Toast.makeText(getApplicationContext(), "Ingen kamera!", Toast.LENGTH_SHORT).show();
                            Intent shutdown = new Intent(this, StartActivity.class);
                            shutdown.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(shutdown);
                            finish();

                        }
                        return;
                    }
                }
    }



    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");

        // Only start the camera once the platform is reachable
        pingRequest = new AsyncHttpRequest("https://platform.example/api/v1/ping", AsyncHttpRequest.Method.GET);
        pingRequest.setListener(new AsyncHttpRequest.Listener() {
                    @Override
                    public void onSuccess(String response) {
                        StartCamera();
                    }

                    @Override
                    public void onError(int responseCode, Exception e) {
                        // A failed ping closes the activity, and the user sees the
                        // no-internet-connection message.
                        Toast.makeText(getApplicationContext(), R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
                        finish();
                    }
                })

                .execute();

     }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
        pingRequest.cancel(true);            // Asked again on resume, so the camera starts only while shown

        // Still null if RunCam has not run, for example while the ping or the permission request
        // is pending.
        if (mScannerView != null)
            mScannerView.stopCamera();           // Stop camera on pause

    }

    @Override
    public void handleResult(Result rawResult) {
        Log.d(TAG, "handleResult");


        String qrData = rawResult.getText();
        Log.d(TAG, qrData);
        Log.d(TAG, rawResult.getBarcodeFormat().toString());


        // A case-insensitive "stage" code points AppUrlBase at another host for the rest of the
        // process, without storing the change, and scanning continues.
        if (qrData.equalsIgnoreCase("stage"))
        {
            Log.d(TAG, "Switching to stage.");
            GlobalSettings.AppUrlBase="https://office.example";
            Toast.makeText(getApplicationContext(), "STAGE", Toast.LENGTH_SHORT).show();
            // Scanning stops after each result, so resumeCameraPreview with this handler is needed
            // to read the next code.
            mScannerView.resumeCameraPreview(this);
        }
        else if (qrData.contains("\"loggamera\":1"))
        {
            // Reached on a plain substring match. The JSON is not parsed, so a different spacing
            // such as "loggamera": 1 does not match.
            Log.d(TAG, "Good!");
            mScannerView.stopCamera();
            // pass data to webview....
            GlobalSettings.TempQrJson = qrData;
            Intent openWebView = new Intent(this, WebActivity.class);
            startActivity(openWebView);
            // Finishing removes the scanner from the back stack, so Back from WebActivity does not
            // return here.
            finish();


        }
        else {
            // Any other code shows a Swedish "scan error, try again" toast and scanning continues.
            Toast.makeText(getApplicationContext(), "Scanfel, försök igen!", Toast.LENGTH_SHORT).show();
            mScannerView.resumeCameraPreview(this);

        }


    }



}
