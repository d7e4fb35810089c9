/*
 * Stand-in for the zxing Android encoder screen the app starts with the ENCODE action: it renders
 * ENCODE_DATA with zxing core as CODE_128 (ENCODE_FORMAT) or QR_CODE (ENCODE_TYPE TEXT_TYPE),
 * saves the image as <external files>/barcode/<FILE_NAME>.png and returns its path as
 * ENCODE_RESULT.
 */
package com.google.zxing.client.android.encode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EncodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        // Any ENCODE_FORMAT other than CODE_128 becomes a QR code here, while zxing's encoder uses
        // whatever format name it is given.
        BarcodeFormat format = BarcodeFormat.CODE_128.name().equals(request.getStringExtra("ENCODE_FORMAT"))
                ? BarcodeFormat.CODE_128 : BarcodeFormat.QR_CODE;
        int width = format == BarcodeFormat.QR_CODE ? 200 : 300;
        try {
            byte[] png = BarcodePng.write(new MultiFormatWriter().encode(request.getStringExtra("ENCODE_DATA"), format, width, 200,
                    java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8")));
            File dir = new File(getExternalFilesDir(null), "barcode");
            dir.mkdirs();
            File file = new File(dir, request.getStringExtra("FILE_NAME") + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(png);
            }
            setResult(RESULT_OK, new Intent().putExtra("ENCODE_RESULT", file.getPath()));
        } catch (WriterException | IOException | IllegalArgumentException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
