package com.wellevel.mxp.module.barcode;

import java.io.Serializable;

/**
 * The receiver of a scan or encode that MBarcode starts, handed to the scanner screen in the
 * intent.
 */
public interface MBarcodeCallBack extends Serializable {
}
