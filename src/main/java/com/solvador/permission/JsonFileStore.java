package com.solvador.permission;

import com.wellevel.mxp.module.xml.XmlOperations;
import com.solvador.command.multiwebview.MultiWebviewController;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MJsonParser.<br>
 *
 */
public class JsonFileStore implements XmlOperations {


    /**
     * Logging tag.
     */

    private static final String TAG = "MJsonParser";


    private MultiWebviewController handler;
    private File file = null;
    private JSONObject jsonData = null;

    private static String ALWAYS_POLICY = "always";

    private static String NONE_POLICY = "none";
    private static String FALSE_SELECTED_POLICY = "falseSelected";

    private JsonFileStore(MultiWebviewController handler) {
    }


    /**
     * Starts empty, so a save before any data is set writes "{}".
     */
    public JsonFileStore() {
        jsonData = new JSONObject();
    }

    /**
     * Writes the JSON data to a file.
     *
     * @param strDir  String.
     * @param strFile {@link String}
     * @return state of save {boolean}
     */
    @Override
    public boolean save(final String strDir, final String strFile) {
        // Overwrites the file. The file field keeps the last path used. Text is encoded with the
        // platform default charset. Returns false if the file cannot be opened or the write fails.
        // A failure to close after a good write still returns true.
        file = new File(strDir, strFile);
        boolean isSaved = false;
        try {
            FileOutputStream jOS = new FileOutputStream(file);
            try {
                jOS.write(jsonData.toString().getBytes());
                isSaved = true;
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log(TAG, e);
            } finally {
                try {
                    jOS.close();
                } catch (IOException e) {
                    MXPReportHandler.getInstance().reportException(e);
                    LogUtil.log(TAG, e);
                }
            }
        } catch (FileNotFoundException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, e);
        }
        return isSaved;
    }


    /**
     * Reads the contents of a file.
     *
     * @param strDir  String.
     * @param strFile {@link String} , blnLog
     * @return true if the file was read
     */
    @Override
    public boolean load(final String strDir, final String strFile, final boolean blnLog) {
        // Returns false if the file is missing, a read fails or it holds no JSON object, and true
        // once the whole file has been read into the data. blnLog does not affect the result.
        file = new File(strDir, strFile);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, e);
            return false;

        }
        StringBuffer strBuffer = new StringBuffer(1024);
        char[] buffer = new char[1024];
        try {
            int iReadNum = br.read(buffer);
            while (iReadNum != -1) {

                // Appends only the count actually read, so a short last chunk adds no leftover
                // characters from the buffer.
                strBuffer.append(buffer, 0, iReadNum);
                iReadNum = br.read(buffer);
            }
            jsonData = new JSONObject(strBuffer.toString());
            try {
                // A failure to close is reported, but the read still counts as successful.
                br.close();
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportException(e);
                LogUtil.log(TAG, e);
            }
        } catch (IOException | JSONException e) {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, e);
            return false;

        }
        return true;
    }


    /**
     * Always returns true.
     *
     * @param strKey String.
     * @return true
     */
    @Override
    public boolean hasKey(final String strKey) {
        return true;
    }

}
