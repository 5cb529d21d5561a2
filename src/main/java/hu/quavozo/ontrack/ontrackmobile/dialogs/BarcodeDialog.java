/*
 * Shows a camera scanner in a dialog and tracks which serial numbers of a waybill still have to be
 * scanned. onCreateView builds the to-scan set from the cargo items under the given stack and
 * article barcodes plus the given serials, minus those already scanned, and then starts the
 * camera. bindCamera attaches a back-camera preview and an image analyzer whose processor gets
 * this dialog as its SetBarcode target; setBarcodeText matches each text against pending stack
 * barcodes and remaining serials. Barcodes are trimmed and lower-cased with the root locale before
 * comparison. Save is enabled once nothing is missing, and the listener gets the scanned serials
 * on Save or Skip.
 */
package hu.quavozo.ontrack.ontrackmobile.dialogs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.mlkit.common.MlKitException;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.NaturalOrderComparator;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.SetBarcode;
import hu.quavozo.ontrack.ontrackmobile.barcode.BarcodeScannerProcessor;
import hu.quavozo.ontrack.ontrackmobile.barcode.CameraXViewModel;
import hu.quavozo.ontrack.ontrackmobile.barcode.GraphicOverlay;
import hu.quavozo.ontrack.ontrackmobile.barcode.VisionImageProcessor;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.CargoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BarcodeDialog extends DialogFragment implements SetBarcode {
    /**
     * Receives isReturned as passed in, whether Skip was used instead of Save, and the serials
     * scanned in this dialog in scan order.
     */
    public interface BarcodeChangeListener {
        void onClosed(boolean isReturned, boolean skipped, List<String> scannedSerialIds);
    }

    public static final String EXTRA_WAYBILL = "EXTRA_WAYBILL";
    public static final String EXTRA_ARTICLE_BARCODE = "EXTRA_ARTICLE_BARCODE";
    public static final String EXTRA_STACK_BARCODE = "EXTRA_STACK_BARCODE";
    public static final String EXTRA_SERIAL_BARCODE = "EXTRA_SERIAL_BARCODE";
    public static final String EXTRA_ALREADY = "EXTRA_ALREADY";
    public static final String EXTRA_IS_RETURNED = "EXTRA_IS_RETURNED";

    /**
     * Request code that onRequestPermissionsResult checks to recognise the camera request.
     */
    private static final int CAMERA_REQUEST_CODE = 199;

    private BarcodeChangeListener barcodeChangeListener;

    /**
     * stackBarcodes holds stack barcodes not yet resolved, serialBarcodesToScan the serials still
     * missing, and serialIds the serials scanned here. All three hold canonical text, and the
     * linked sets keep the sorted order for display.
     */
    private final Set<String> stackBarcodes = new LinkedHashSet<>(), serialBarcodesToScan = new LinkedHashSet<>(), serialIds = new LinkedHashSet<>();

    private TextView tvExistingBarcode, title;
    /**
     * The Save button's own background, kept so it can be restored when the button is enabled.
     */
    private Drawable background;
    private View btnSave;

    private boolean isReturned;

    private ViewGroup cameraPanel;
    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;
    private VisionImageProcessor imageProcessor;
    /**
     * Set on each bind so the first analyzed frame sizes the overlay, then cleared.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;

    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageAnalysis imageAnalysis;

    /**
     * Cargo items under the stack barcodes. They map a scanned stack to its serials and a scanned
     * serial back to its stack.
     */
    private List<CargoItem> itemsByStackIds;
    /** One tone generator for the dialog's beeps, released with the dialog. */
    private ToneGenerator toneGenerator;

    public BarcodeChangeListener getBarcodeChangeListener() {
        return barcodeChangeListener;
    }

    public void setBarcodeChangeListener(BarcodeChangeListener barcodeChangeListener) {
        this.barcodeChangeListener = barcodeChangeListener;
    }

    /**
     * Every list goes into the arguments, and onCreateView reads each of them back.
     */
    public static BarcodeDialog newInstance(boolean isReturned, String waybill, ArrayList<String> stackBarcode, ArrayList<String> articleBarcode, ArrayList<String> serialBarcode, ArrayList<String> alreadyScannedSerialIds) {
        BarcodeDialog fragment = new BarcodeDialog();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_RETURNED, isReturned);
        args.putString(EXTRA_WAYBILL, waybill);
        args.putStringArrayList(EXTRA_STACK_BARCODE, stackBarcode);
        args.putStringArrayList(EXTRA_ARTICLE_BARCODE, articleBarcode);
        args.putStringArrayList(EXTRA_SERIAL_BARCODE, serialBarcode);
        args.putStringArrayList(EXTRA_ALREADY, alreadyScannedSerialIds);
        fragment.setArguments(args);

        return fragment;
    }

    private void updateTitle() {
        // The count is how many serials remain, e.g. ": 3" with three unscanned serials left; it
        // drops as scans arrive.
        title.setText(getString(isReturned ? R.string.scanReturnBarcode : R.string.scanBarcode) + ": " + serialBarcodesToScan.size());
    }

    private void updateMissingBarcodes() {
        // Unresolved stack barcodes come first, in parentheses on one line, then one remaining
        // serial per line. With no stacks left, the parentheses line is left out.
        tvExistingBarcode.setText((!stackBarcodes.isEmpty() ? "(" + TextUtils.join(", ", stackBarcodes) + ")\n" : "") +
                TextUtils.join("\n", serialBarcodesToScan));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_barcode, null);
        title = view.findViewById(R.id.title);
        tvExistingBarcode = view.findViewById(R.id.existingBarcode);
        tvExistingBarcode.setMovementMethod(new ScrollingMovementMethod());
        View btnSkip = view.findViewById(R.id.btnSkip);
        View btnCancel = view.findViewById(R.id.btnCancel);
        btnSave = view.findViewById(R.id.btnSave);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        isReturned = args.getBoolean(EXTRA_IS_RETURNED);
        String waybill = args.getString(EXTRA_WAYBILL);
        // Stack barcodes are canonized before sorting so that the set and later lookups compare
        // lower-case, trimmed text.
        List<String> stackBarcodeList = canonizeList(args.getStringArrayList(EXTRA_STACK_BARCODE));
        Collections.sort(stackBarcodeList, new NaturalOrderComparator());
        stackBarcodes.addAll(stackBarcodeList);
        ArrayList<String> articleBarcodeList = args.getStringArrayList(EXTRA_ARTICLE_BARCODE);
        ArrayList<String> serialBarcodeList = args.getStringArrayList(EXTRA_SERIAL_BARCODE);

        // The item lookup by stack uses the canonized list, while the article list is passed as
        // given.
        itemsByStackIds = Data.getItemsByStackIds(waybill, stackBarcodeList);
        List<CargoItem> itemsByArticleIds = Data.getItemsByArticleIds(waybill, articleBarcodeList);
        List<String> all = new ArrayList<>();
        for (CargoItem e : itemsByStackIds)
            all.add(e.getSerialId().trim().toLowerCase(Locale.ROOT));
        for (CargoItem e : itemsByArticleIds)
            all.add(e.getSerialId().trim().toLowerCase(Locale.ROOT));
        // Given serials are added raw; canonizeList on the next line trims and lower-cases them
        // together with the item serials.
        all.addAll(serialBarcodeList);
        List<String> canonizedAll = canonizeList(all);

        List<String> canonizedAlreadyScannedSerialIds = canonizeList(args.getStringArrayList(EXTRA_ALREADY));
        // removeAll drops every occurrence of an already scanned serial. Duplicates that remain
        // collapse when added to the set.
        canonizedAll.removeAll(canonizedAlreadyScannedSerialIds);
        Collections.sort(canonizedAll, new NaturalOrderComparator());
        serialBarcodesToScan.addAll(canonizedAll);


        updateTitle();
        updateMissingBarcodes();

        // Skip reports the serials scanned so far, even if some are still missing.
        btnSkip.setOnClickListener(view1 -> {
            barcodeChangeListener.onClosed(isReturned, true, new ArrayList<>(serialIds));
            dismiss();
        });
        // Save starts disabled and gray. addScannedBarcode restores the kept background and
        // enables the button once isMissing is false.
        btnSave.setEnabled(false);
        background = btnSave.getBackground();
        btnSave.setBackgroundColor(getResources().getColor(R.color.lightGray));
        btnSave.setOnClickListener(view1 -> {
            if (isMissing())
                Common.showTextWithToast(getActivity(), getString(R.string.missingBarcode), Toast.LENGTH_LONG);
            else {
                barcodeChangeListener.onClosed(isReturned, false, new ArrayList<>(serialIds));
                dismiss();
            }
        });
        // Cancel closes without calling the listener.
        btnCancel.setOnClickListener(view1 -> dismiss());

        cameraPanel = view.findViewById(R.id.cameraPanel);

        previewView = view.findViewById(R.id.preview_view);
        graphicOverlay = view.findViewById(R.id.graphic_overlay);
        // Permission is requested here if missing. Binding happens once both the provider and the
        // permission are present.
        startCamera();

        return view;
    }

    /**
     * Checks each remaining serial against the scanned set. With an empty to-scan set it returns
     * false.
     */
    private boolean isMissing() {
        for (String b : serialBarcodesToScan)
            if (!serialIds.contains(b.trim().toLowerCase(Locale.ROOT)))
                return true;
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds on each resume, since onPause stops the processor. bindCamera does nothing until
        // the provider has arrived.
        bindCamera();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (imageProcessor != null)
            imageProcessor.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageProcessor != null)
            imageProcessor.stop();
        // The generator is created lazily on the first beep, so it may still be null here.
        if (toneGenerator != null)
            toneGenerator.release();
    }

    /**
     * Needs both the provider from startCamera and the camera permission, and otherwise returns
     * without binding. It clears all earlier use cases and binds a new back-camera preview. It
     * then builds a new processor and analyzer and binds them separately to the same lifecycle.
     */
    private void bindCamera() {
        if (cameraProvider != null) {
            if (hasCameraPermission()) {
                cameraProvider.unbindAll();
                if (cameraProvider == null)
                    return;
                if (preview != null)
                    cameraProvider.unbind(preview);
                preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                CameraSelector cameraSelector = getCameraSelector();
                Camera camera = cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, preview);

                boolean flashOn = true;
                // The torch is switched on with every bind.
                camera.getCameraControl().enableTorch(flashOn);
                if (cameraProvider == null)
                    return;

                if (imageAnalysis != null)
                    cameraProvider.unbind(imageAnalysis);
                if (imageProcessor != null)
                    imageProcessor.stop();
                // The processor gets this dialog as its SetBarcode target and the camera it works
                // with.
                imageProcessor = new BarcodeScannerProcessor(this, camera);
                ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
                // Requests 1920x1080 analysis frames; CameraX may choose a close supported size.
                builder.setTargetResolution(new Size(1920, 1080));
                imageAnalysis = builder.build();
                needUpdateGraphicOverlayImageSourceInfo = true;
                // The analyzer callback runs on the main thread, the same thread as the dialog's
                // views.
                imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(getActivity()),
                        imageProxy -> {
                            if (needUpdateGraphicOverlayImageSourceInfo) {
                                int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                                // The overlay is given the upright frame size. At 0 or 180 degrees
                                // width and height stay as they are, and at 90 or 270 they swap,
                                // so a 1920x1080 frame at 90 degrees is given as 1080x1920.
                                if (rotationDegrees == 0 || rotationDegrees == 180) {
                                    graphicOverlay.setImageSourceInfo(
                                            imageProxy.getWidth(), imageProxy.getHeight(), false);
                                } else {
                                    graphicOverlay.setImageSourceInfo(
                                            imageProxy.getHeight(), imageProxy.getWidth(), false);
                                }
                                needUpdateGraphicOverlayImageSourceInfo = false;
                            }
                            try {
                                imageProcessor.processImageProxy(imageProxy, graphicOverlay);
                            } catch (MlKitException e) {
                                // A detector error from processing a frame is shown as a short
                                // toast.
                                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, imageAnalysis);
            }
        }
    }

    private void startCamera() {
        cameraPanel.setVisibility(View.VISIBLE);
        // The provider arrives asynchronously through the view model's LiveData, observed for this
        // fragment's lifecycle. Each delivery stores the provider and binds if permission is
        // already granted.
        new ViewModelProvider(this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(getActivity().getApplication()))
                .get(CameraXViewModel.class)
                .getProcessCameraProvider()
                .observe(
                        this,
                        provider -> {
                            cameraProvider = provider;
                            if (hasCameraPermission()) {
                                bindCamera();
                            }
                        });
        if (!hasCameraPermission()) {
            requestCameraPermission();
        }
    }

    private CameraSelector getCameraSelector() {
        return new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        requestPermissions(new String[]{
                Manifest.permission.CAMERA
        }, CAMERA_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted camera permission for this request code binds the camera. A denial leaves
        // the preview unbound.
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bindCamera();
        }
    }

    /**
     * A scanned stack barcode stands for all its items: each item whose stack matches adds its
     * serial, and the stack is then resolved and recorded in Data. Any other text must match a
     * remaining serial. If it does not, the toast says whether Data already holds it as scanned or
     * whether it is unknown.
     */
    @Override
    public void setBarcodeText(String barcodeText) {
        String canonizedBarcodeText = barcodeText.trim().toLowerCase(Locale.ROOT);
        if (stackBarcodes.contains(canonizedBarcodeText)) {
            boolean scanned = false;
            // A stack with no matching items shows the missing-serial toast and stays in
            // stackBarcodes.
            for (CargoItem e : itemsByStackIds)
                if (e.getStackId().trim().equalsIgnoreCase(canonizedBarcodeText)) {
                    addScannedBarcode(e.getSerialId());
                    scanned = true;
                }
            if (!scanned)
                Common.showTextWithToast(getActivity(), getString(R.string.missingSerialId), Toast.LENGTH_SHORT);
            else {
                stackBarcodes.remove(canonizedBarcodeText);
                Data.addDriverScannedBarcode(canonizedBarcodeText);
            }
        } else {
            boolean containedInList = false;
            for (String e : serialBarcodesToScan)
                if (e.equalsIgnoreCase(canonizedBarcodeText)) {
                    containedInList = true;
                    break;
                }
            if (!containedInList)
                Common.showTextWithToast(getActivity(), getString(Data.containsDriverScannedBarcodes(canonizedBarcodeText) ? R.string.alreadyScanned : R.string.unknownBarcode), Toast.LENGTH_SHORT);
            else
                addScannedBarcode(canonizedBarcodeText);
        }
    }

    /**
     * Returns a new trimmed, lower-cased copy. Null input is returned as null.
     */
    private static List<String> canonizeList(List<String> in) {
        if (in != null) {
            List<String> out = new ArrayList<>(in.size());

            for (String e : in)
                out.add(e.trim().toLowerCase(Locale.ROOT));
            return out;
        } else
            return in;
    }

    /**
     * A serial already in serialIds is ignored, so scanning it twice, or once alone and once
     * through its stack, beeps and counts only once.
     */
    private void addScannedBarcode(String barcode) {
        String canonizedBarcode = barcode.trim().toLowerCase(Locale.ROOT);
        if (!serialIds.contains(canonizedBarcode)) {
            serialIds.add(canonizedBarcode);
            serialBarcodesToScan.remove(canonizedBarcode);
            Data.addDriverScannedBarcode(canonizedBarcode);
            // Only the first item with this serial is checked. Its stack is resolved and recorded
            // if it was still pending, so scanning one serial of a stack already removes that
            // stack from the pending list while its other serials are still missing.
            for (CargoItem e : itemsByStackIds)
                if (e.getSerialId().trim().equalsIgnoreCase(canonizedBarcode)) {
                    String canonizedStackId = e.getStackId().trim().toLowerCase(Locale.ROOT);
                    if (stackBarcodes.remove(canonizedStackId))
                        Data.addDriverScannedBarcode(canonizedStackId);
                    break;
                }
            updateTitle();
            updateMissingBarcodes();
            // 50 ms confirmation beep at full volume.
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 50);
            // Save becomes usable after the last missing serial is scanned, and nothing here
            // disables it again.
            if (!isMissing()) {
                btnSave.setBackground(background);
                btnSave.setEnabled(true);
            }
        }
    }
}
