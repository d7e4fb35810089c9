/*
 * Stand-in for the barcode image server (none can be reached here), on a LocalServer: /barcode
 * takes {"Contents": text, "CodeType": "CODE128"} and answers the code as a PNG image, drawn with
 * zxing (a QR code when no CodeType is given).
 */
package localserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.encode.BarcodePng;

import org.json.JSONObject;

public final class BarcodeServer {

    private BarcodeServer() {
    }

    public static void attach(LocalServer server) {
        server.handle("/barcode", exchange -> {
            try {
                JSONObject request = LocalServer.readJson(exchange);
                BarcodeFormat format = "CODE128".equals(request.optString("CodeType")) ? BarcodeFormat.CODE_128 : BarcodeFormat.QR_CODE;
                byte[] png = BarcodePng.write(new MultiFormatWriter().encode(request.getString("Contents"), format, 200, 200,
                        java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8")));
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"code.png\"");
                LocalServer.send(exchange, 200, "image/png", png);
            } catch (Exception e) {
                LocalServer.send(exchange, 400, "text/plain", new byte[0]);
            }
        });
    }
}
