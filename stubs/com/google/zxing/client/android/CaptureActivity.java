/*
 * Stand-in for the zxing Android scanner screen the app starts with the SCAN action: it decodes the
 * picture of the camera stand-in with zxing core (one-dimensional codes for SCAN_MODE ONE_D_MODE,
 * QR codes for QR_CODE_MODE, any otherwise) and returns SCAN_RESULT and SCAN_RESULT_FORMAT; with
 * no picture or no code in it, the scan is canceled.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] pixels = CameraManager.pixels();
        if (pixels == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        String mode = getIntent().getStringExtra("SCAN_MODE");
        if ("QR_CODE_MODE".equals(mode)) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        } else if ("ONE_D_MODE".equals(mode)) {
            // Narrower than zxing's ONE_D_MODE, which also takes CODE_93, ITF, CODABAR and RSS
            // formats.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                    BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        }
        try {
            RGBLuminanceSource source = new RGBLuminanceSource(CameraManager.width(), CameraManager.height(), pixels);
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            // Sets only these two extras; zxing's screen adds others, such as SCAN_RESULT_BYTES.
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText())
                    .putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().name()));
        } catch (NotFoundException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
