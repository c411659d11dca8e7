/*
 * Runs an OCR reading on the back camera and shows it under the rectangle overlay. The camera
 * opens only once both the preview TextureView's surface and the CAMERA permission are present,
 * and it then runs a repeating preview request. While capturing is on, the fragment samples
 * preview updates as bitmaps. On a single background thread each sample is JPEG-encoded,
 * Base64-encoded and passed to OcrLibWrapper, which reports back through the OcrLibWrapperDelegate
 * methods. Those reports are reposted to the main thread before they reach
 * GnfOcrCaptureFragmentListener. A reading end or error clears the capturing flag so that no more
 * frames are sent, camera objects are released with the view, and the wrapper is disposed on the
 * frame thread when the fragment is destroyed.
 */
package com.jalrilin.gnfocr;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalrilin.gnfocr.models.OcrConfig;
import com.jalrilin.gnfocr.models.Rectangle;
import com.jalrilin.gnfocr.models.Result;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import altatia.comercializadoraregulada.es.R;

/**
 * Capture screen: the back camera's preview under the GnfOcrRectangleSurfaceView overlay. While
 * capturing, each preview frame goes to the OCR library, and the library's events go to the
 * listener on the main thread.
 */
public class GnfOcrCaptureFragment extends Fragment implements OcrLibWrapperDelegate, TextureView.SurfaceTextureListener {

    private final static String TAG = "GnfOcrCaptureFragment";

    /**
     * Gets every user action and library event, and each call on it is made on the main thread:
     * clicks, back presses and onViewCreated run there, and library events are posted through
     * mainHandler.
     */
    private final GnfOcrCaptureFragmentListener listener;
    // Nothing here says what the reading type selects; it is kept as given.
    private final int readingType;
    /**
     * Built once from the constructor's thresholds; the wrapper gets it in onCreate, and each
     * frame call passes its checked flag.
     */
    private final OcrConfig ocrConfig;
    /**
     * True only when the constructor's string is exactly "true"; capturing then waits for the
     * capture button.
     */
    private final boolean pressCaptureButton;
    /**
     * Parsed the same way; when true, createPreviewSession sets a crop region on the preview
     * request.
     */
    private final boolean zoomInCamera;

    /**
     * Created in onCreate because it needs a context; frames reach it only through frameExecutor,
     * which is also where it is disposed.
     */
    private OcrLibWrapper ocrLibWrapper;
    // Frames are processed off the main thread, one at a time; frames that arrive meanwhile are
    // dropped.
    private final ExecutorService frameExecutor = Executors.newSingleThreadExecutor();
    /**
     * compareAndSet claims it when a frame is taken, and it is cleared after processFrame returns,
     * so at most one frame is queued or running at a time.
     */
    private final AtomicBoolean processingFrame = new AtomicBoolean(false);
    /**
     * Camera state and session callbacks run on this handler, and library events are reposted
     * through it to the listener.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the library callbacks clear it while each preview update reads it.
     */
    private volatile boolean capturing = false;
    /**
     * The desired torch state; it takes effect only when setRepeatingRequest rebuilds and
     * resubmits the request.
     */
    private boolean flashOn = false;

    /**
     * Registered in onCreate, because registerForActivityResult has to be called before the
     * fragment is started.
     */
    private ActivityResultLauncher<String> cameraPermissionLauncher;

    private TextureView textureView;
    private GnfOcrRectangleSurfaceView boundingBoxSurfaceView;
    private ImageButton btnToggleCapture;
    private TextView lblToggleCapture;

    /**
     * Holds the characteristics of the back camera picked in openCamera; the zoom crop and the
     * flash check read them. It stays null until a back camera is found.
     */
    private CameraCharacteristics cameraCharacteristics;
    /**
     * Non-null from onOpened until it is closed, disconnected or fails; onConfigured checks it so
     * that a session for a camera that has since closed is ignored.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Wraps the TextureView's SurfaceTexture as the camera target; closeCamera releases it.
     */
    private Surface previewSurface;
    /**
     * Kept so that toggling the flash can change FLASH_MODE and resubmit a request with the same
     * target and crop.
     */
    private CaptureRequest.Builder previewRequestBuilder;

    /**
     * The thresholds go into OcrConfig unchanged. The last two flags arrive as strings and are on
     * only for the exact text "true", so "TRUE", null or any other value means off.
     */
    public GnfOcrCaptureFragment(GnfOcrCaptureFragmentListener listener, int readingType, int minFramesWithReading, float minAverageConfidence,
                                 float ratioVoting, float votingThreshold, float boredomThreshold, boolean checked, String pressCaptureButton, String zoomInCamera) {
        this.listener = listener;
        this.readingType = readingType;
        this.ocrConfig = new OcrConfig(minAverageConfidence, minFramesWithReading, ratioVoting, votingThreshold, boredomThreshold, checked);
        this.pressCaptureButton = "true".equals(pressCaptureButton);
        this.zoomInCamera = "true".equals(zoomInCamera);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ocrLibWrapper = new OcrLibWrapper(requireContext(), this, ocrConfig);

        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                // If granted, the camera opens here only if the surface already exists; if it does
                // not, onSurfaceTextureAvailable opens the camera later.
                if (!granted) {
                    showMessage(R.string.permission_request);
                } else if (textureView.isAvailable()) {
                    openCamera();
                }
            }
        });

        // Bound to this fragment's lifecycle, so it takes back presses only while the fragment is
        // started; it reports a cancelled reading and leaves closing to the listener.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                listener.onUserCancelledReading();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gnf_ocr_capture, container, false);

        textureView = view.findViewById(R.id.texture);
        boundingBoxSurfaceView = view.findViewById(R.id.boundingBoxSurfaceView);
        btnToggleCapture = view.findViewById(R.id.btnToggleCapture);
        lblToggleCapture = view.findViewById(R.id.lblToggleCapture);

        // This listener drives the camera: surface availability opens it, and each surface update
        // may sample a frame.
        textureView.setSurfaceTextureListener(this);
        btnToggleCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the report, so a press while idle reports
                // START_CAPTURE_SESSION and a press while capturing reports
                // CANCEL_CAPTURE_SESSION.
                setCapturing(!capturing);
                listener.onUserAction(capturing ? GnfOcrUserAction.START_CAPTURE_SESSION : GnfOcrUserAction.CANCEL_CAPTURE_SESSION, "");
            }
        });
        view.findViewById(R.id.btnToggleFlash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });

        // Without the capture button, capturing starts at once.
        setCapturing(!pressCaptureButton);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reported before any permission request, so it is always the first action the listener
        // gets from this screen.
        listener.onUserAction(GnfOcrUserAction.ENTER_ON_CAPTURE_SCREEN, "");

        // If the permission is already held, nothing happens here; the camera opens when the
        // surface becomes available.
        if (!hasCameraPermission()) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onDestroyView() {
        // The camera objects draw into the view's surface, so they are released before the view
        // goes.
        closeCamera();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the flag cleared, late surface updates return before execute, which the executor
        // would reject after shutdown.
        capturing = false;

        // Queued behind any frame still being processed, so the library is not released under it.
        final OcrLibWrapper wrapper = ocrLibWrapper;
        frameExecutor.execute(new Runnable() {
            @Override
            public void run() {
                wrapper.dispose();
            }
        });
        // shutdown still runs the queued dispose and any frame ahead of it, then refuses further
        // tasks.
        frameExecutor.shutdown();
    }

    /**
     * Sets the flag, the label and the icon together; it touches views, so it is called only after
     * onCreateView has found them.
     */
    private void setCapturing(boolean capturing) {
        this.capturing = capturing;
        lblToggleCapture.setText(capturing ? R.string.stop : R.string.capture);
        btnToggleCapture.setImageResource(capturing ? R.drawable.ic_cancel_capture : R.drawable.ic_video);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void showMessage(int messageId) {
        Toast.makeText(requireContext(), messageId, Toast.LENGTH_LONG).show();
    }

    // ############################# Cámara ##########################################

    private void openCamera() {
        // Picks the first camera that reports LENS_FACING_BACK and skips cameras with no facing
        // value. Opening is asynchronous: cameraStateCallback gets the device on the main thread.
        // If no camera faces back, camera_error is shown.
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraCharacteristics = characteristics;
                    manager.openCamera(cameraId, cameraStateCallback, mainHandler);
                    return;
                }
            }
            showMessage(R.string.camera_error);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "openCamera: " + e.getMessage());
            showMessage(R.string.camera_access_error);
        }
    }

    private void closeCamera() {
        // Closes the session before the device and then releases the surface; each field is set to
        // null, so a second call does nothing.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The device is only closed and nothing reopens it, so the preview stays stopped.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            // The error can arrive after the fragment has been detached, and showMessage calls
            // requireContext, which would throw then.
            if (isAdded()) {
                showMessage(R.string.camera_error);
            }
        }
    };

    private void createPreviewSession() {
        try {
            // The surface texture is there because openCamera is only reached once the TextureView
            // reports it is available.
            previewSurface = new Surface(textureView.getSurfaceTexture());
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);

            if (zoomInCamera) {
                // Crops the sensor to its central half: a 2x zoom.
                Rect sensor = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                // For a 4000x3000 active array the crop is (1000,750)-(3000,2250), which is
                // 2000x1500.
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(sensor.width() / 4, sensor.height() / 4,
                        sensor.width() * 3 / 4, sensor.height() * 3 / 4));
            }

            // The preview surface is the only target; OCR frames are read back from the
            // TextureView and not from a separate image reader.
            cameraDevice.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera may close while the session is being configured; in that case the
                    // session is left unused.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        setRepeatingRequest();
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "setRepeatingRequest: " + e.getMessage());
                        showMessage(R.string.camera_access_error);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    showMessage(R.string.capture_session_error);
                }
            }, mainHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "createPreviewSession: " + e.getMessage());
            showMessage(R.string.camera_access_error);
        }
    }

    private void setRepeatingRequest() throws CameraAccessException {
        // TORCH keeps the flash lit over every preview frame, while the builder keeps every other
        // setting, including the zoom crop.
        previewRequestBuilder.set(CaptureRequest.FLASH_MODE, flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, mainHandler);
    }

    private void toggleFlash() {
        // Flash counts as unavailable when no camera has been chosen yet or the key is missing.
        Boolean flashAvailable = cameraCharacteristics == null ? null : cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (!Boolean.TRUE.equals(flashAvailable)) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.warning)
                    .setMessage(R.string.no_flash_in_device)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }

        // The state flips before resubmitting and flips back if the request fails, including when
        // no session exists yet, so flashOn follows the last request that was accepted.
        flashOn = !flashOn;
        try {
            setRepeatingRequest();
        } catch (Exception e) {
            Log.e(TAG, "toggleFlash: " + e.getMessage());
            flashOn = !flashOn;
            showMessage(R.string.flash_error);
            return;
        }
        // Reported only once the request has been accepted.
        listener.onUserAction(flashOn ? GnfOcrUserAction.FLASH_ON : GnfOcrUserAction.FLASH_OFF, "");
    }

    // ############################# Frames de la previsualización ##########################################

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without the permission, the launcher callback opens the camera once the permission is
        // granted.
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs for every preview frame. Only the caller that wins compareAndSet takes a frame, so
        // frames arriving while one is queued or running are dropped, not queued.
        if (!capturing || !processingFrame.compareAndSet(false, true)) {
            return;
        }

        // getBitmap copies the current frame on the main thread, so later preview updates cannot
        // change the copy the worker compresses.
        final Bitmap frame = textureView.getBitmap();
        frameExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                ocrLibWrapper.processFrame(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), ocrConfig.isChecked());
                // Cleared only after processFrame returns, which lets the next preview update take
                // a frame.
                processingFrame.set(false);
            }
        });
    }

    // ############################# Eventos de la librería OCR ##########################################

    @Override
    public void onOcrLibFrameProcessed(final Result result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Rectangle box = result.getBoundingBox();
                // A zero width or height means there is no box to draw; the listener still gets
                // the result.
                if (box.getWidth() != 0 && box.getHeight() != 0) {
                    boundingBoxSurfaceView.drawRectangle(box.getUpperLeftX(), box.getUpperLeftY(), box.getWidth(), box.getHeight());
                }
                listener.onOcrLibFrameProcessed(result);
            }
        });
    }

    @Override
    public void onOcrLibReadingEnded(final Result result) {
        // Cleared on the calling thread before posting, so frame sampling stops before the
        // listener hears of the end.
        capturing = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOcrLibReadingEnded(result);
            }
        });
    }

    @Override
    public void onOcrLibFrameProcessError(final int error, final Map<String, String> extraData) {
        // Same as a reading end: sampling stops at once, and the report follows on the main
        // thread.
        capturing = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOcrLibFrameProcessError(error, extraData);
            }
        });
    }

    @Override
    public void onOcrLibReadingError(final int statusCode, final Map<String, String> extraData) {
        // A reading error also stops sampling before the report is posted.
        capturing = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOcrLibReadingError(statusCode, extraData);
            }
        });
    }
}
