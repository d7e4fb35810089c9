/*
 * Bridges Cordova JavaScript calls to the Android Storage Access Framework pickers and returns
 * JSON descriptions of the documents chosen. execute checks the API level, stores the callback,
 * and either starts a system picker with one of the request codes or, for openUri, opens a viewer
 * and replies at once. onActivityResult matches the request code, takes persistable permission on
 * picked URIs and replies through the stored callback. Folder results are built on a background
 * AsyncTask with toJsonObject, and document results synchronously with toJsonArray. The
 * callbackContext and includeSubFilesInfo fields are overwritten by every execute call, so a
 * picker result is answered through the most recent caller's callback.
 */
package com.solvador.command.storage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageAccess extends CordovaPlugin {

    private CallbackContext callbackContext;
    private String stringSlotA;
    private String stringSlotB;
    private String stringSlotC;
    private String stringSlotD;
    private int intSlotA;
    private int intSlotB;
    private int intSlotC;

    private boolean includeSubFilesInfo = false;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Every action is rejected below API 21. Returning true tells Cordova the action was
        // handled, so JavaScript gets the NOT_SUPPORT error rather than an invalid-action failure.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            callbackContext.error(Error.NOT_SUPPORT.getError());
            return true;
        }

        // Kept in a field because picker results arrive later in onActivityResult, which receives
        // no callback of its own.
        this.callbackContext = callbackContext;

        if (action.equals("openDocumentTree")) {
            // Options are optional for a tree pick. When they are absent, includeSubFilesInfo
            // keeps whatever value an earlier call left in the field.
            JSONObject options = data.optJSONObject(0);

            if (options != null) {
                this.includeSubFilesInfo = options.optBoolean("includeSubFilesInfo", false);
            }

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Passing this routes the picker's result back to this plugin's onActivityResult,
            // tagged with the request code.
            cordova.startActivityForResult(this, intent, REQUEST_CODE_OPEN_DOCUMENT_TREE);

            return true;
        }
        if (action.equals("openDocument")) {
            JSONObject options = data.optJSONObject(0);
            if (options == null) {
                callbackContext.error(Error.INVALID_PARAM.getError());
                return true;
            }
            String mimeType = options.optString("mimeType", "*/*");
            boolean multiSelect = options.optBoolean("multiSelect", false);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // setFlags replaces any existing flags. It asks for read, write and persistable grants
            // so onActivityResult can call takePersistableUriPermission on the result.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType(mimeType);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // When this is true the picker may return several items in ClipData instead of a
            // single getData URI, which onActivityResult checks first.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect);
            cordova.startActivityForResult(this, intent, REQUEST_CODE_OPEN_DOCUMENT);
            return true;
        }
        if (action.equals("createDocument")) {
            JSONObject options = data.optJSONObject(0);
            if (options == null) {
                callbackContext.error(Error.INVALID_PARAM.getError());
                return true;
            }
            String mimeType = options.optString("mimeType", "*/*");
            // This is the name proposed in the save dialog, and the user can change it. It falls
            // back to Temp.txt when the key is missing.
            String fileName = options.optString("fileName", "Temp.txt");
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType(mimeType);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            cordova.startActivityForResult(this, intent, REQUEST_CODE_CREATE_DOCUMENT);
            return true;
        }
        if (action.equals("openUri")) {
            JSONObject options = data.optJSONObject(0);
            if (options == null) {
                callbackContext.error(Error.INVALID_PARAM.getError());
                return true;
            }
            String uri = options.optString("uri", "");
            // optString returns the empty default when the key is missing, so this one check
            // covers both an absent and an empty uri.
            if ("".equals(uri)) {
                callbackContext.error(Error.INVALID_PARAM.getError(uri));
                return true;
            }
            // fromSingleUri wraps the parsed URI. The MIME type passed to the viewer is whatever
            // getType reports for it.
            DocumentFile documentFile = DocumentFile.fromSingleUri(cordova.getActivity().getApplicationContext(), Uri.parse(uri));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the receiving app open the content URI without holding its own
            // permission to it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(documentFile.getUri(), documentFile.getType());
            try {
                cordova.getActivity().startActivity(intent);
                // Success is reported as soon as a viewer activity starts, not when it finishes.
                callbackContext.success();
            } catch (ActivityNotFoundException ex) {
                callbackContext.error(Error.APP_NOT_FOUND.getError());
            }
            return true;
        }

        // Unrecognised actions go to CordovaPlugin.execute, which reports them as not handled by
        // default.
        return super.execute(action, data, callbackContext);
    }


    //region Record the activity result

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {

        // Each branch below ends in exactly one success or error call on the stored callback. The
        // tree branch hands that call to ListFilesTask.
        if (requestCode == REQUEST_CODE_OPEN_DOCUMENT_TREE) {
            if (resultCode == Activity.RESULT_OK) {

                if (resultData != null && resultData.getData() != null) {

                    Uri rootTreeUri = resultData.getData();
                    DocumentFile pickedDir = DocumentFile
                            .fromTreeUri(cordova.getActivity()
                                    .getApplicationContext(), rootTreeUri);
                    if (pickedDir == null) {
                        callbackContext.error(Error.NULL_URI.getError());
                    } else {
                        // The arguments are passed as untyped varargs in the order callback,
                        // directory, flag, and runCallback casts them back in that same order.
                        // Listing runs on the shared thread pool because listFiles queries the
                        // document provider.
                        new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callbackContext, pickedDir, this.includeSubFilesInfo);
                    }

                } else {
                    callbackContext.error(Error.NULL_URI.getError());
                }

            } else {
                callbackContext.error(Error.CANCEL.getError());
            }

        } else if (requestCode == REQUEST_CODE_OPEN_DOCUMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK with no data intent is reported as a cancel rather than as a null
                // URI.
                if (resultData == null) {
                    callbackContext.error(Error.CANCEL.getError());
                } else if (resultData.getClipData() != null) {
                    ClipData clipData = resultData.getClipData();
                    if (clipData.getItemCount()<=0) {
                        callbackContext.error(Error.CANCEL.getError());
                    } else {
                        ArrayList<DocumentFile> documentFileArrayList = new ArrayList<>();
                        for (int i=0; i<clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            DocumentFile documentFile = DocumentFile.fromSingleUri(cordova.getActivity().getApplicationContext(), uri);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                // Only the read and write bits actually granted on the result
                                // intent are kept. Asking to persist a grant that was not given
                                // would fail.
                                final int takeFlags = resultData.getFlags()
                                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                cordova.getActivity().getApplicationContext().getContentResolver()
                                        .takePersistableUriPermission(uri, takeFlags);   //持久化权限
                            }
                            documentFileArrayList.add(documentFile);
                        }
                        // The array holds one entry per picked item, in ClipData order.
                        callbackContext.success(toJsonArray(documentFileArrayList));
                    }
                } else if (resultData.getData() != null) {
                    Uri uri = resultData.getData();
                    DocumentFile documentFile = DocumentFile.fromSingleUri(cordova.getActivity().getApplicationContext(), uri);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        final int takeFlags = resultData.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        cordova.getActivity().getApplicationContext().getContentResolver()
                                .takePersistableUriPermission(uri, takeFlags);   //持久化权限
                    }
                    // Permission is taken before this null check, so a grant is persisted even
                    // when no DocumentFile could be built.
                    if (documentFile != null) {
                        ArrayList<DocumentFile> documentFileArrayList = new ArrayList<>();
                        documentFileArrayList.add(documentFile);
                        callbackContext.success(toJsonArray(documentFileArrayList));
                    } else {
                        callbackContext.error(Error.NULL_URI.getError());
                    }
                } else {
                    callbackContext.error(Error.NULL_URI.getError());
                }
            } else {
                callbackContext.error(Error.CANCEL.getError());
            }
        } else if (requestCode == REQUEST_CODE_CREATE_DOCUMENT) {
            if (resultCode == Activity.RESULT_OK) {
                if (resultData != null && resultData.getData() != null) {
                    Uri uri = resultData.getData();
                    DocumentFile documentFile = DocumentFile.fromSingleUri(cordova.getActivity().getApplicationContext(), uri);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        final int takeFlags = resultData.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        cordova.getActivity().getApplicationContext().getContentResolver()
                                .takePersistableUriPermission(uri, takeFlags);   //持久化权限
                    }
                    if (documentFile != null) {
                        try {
                            ArrayList<DocumentFile> documentFileArrayList = new ArrayList<>();
                            documentFileArrayList.add(documentFile);
                            // Unlike openDocument, createDocument replies with a single object.
                            // getJSONObject(0) throws when toJsonArray skipped the only entry, and
                            // that case becomes INVALID_PARAM.
                            JSONArray jsonArray = toJsonArray(documentFileArrayList);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            callbackContext.success(jsonObject);
                        } catch (JSONException e) {
                            callbackContext.error(Error.INVALID_PARAM.getError());
                        }
                    } else {
                        callbackContext.error(Error.NULL_URI.getError());
                    }
                } else {
                    callbackContext.error(Error.NULL_URI.getError());
                }
            } else {
                callbackContext.error(Error.CANCEL.getError());
            }
        }
        // The superclass call runs for every request code after this plugin's own handling.
        super.onActivityResult(requestCode, resultCode, resultData);
    }



    /**
     * Use AsyncTasks to collect the file information on the background
     */

    public final class ListFilesTask extends AsyncTask<Object, Void, Void> {

        /**
         * Holds the enclosing plugin so the background thread can reach its private toJsonObject.
         */
        private StorageAccess storageAccess;

        public ListFilesTask() {
            this.storageAccess = StorageAccess.this;
        }

        /**
         * The reply is sent straight from the worker thread. Nothing runs in onPostExecute, and
         * the task produces no result value.
         */
        private Void runCallback(Object... objects) {
            CallbackContext callbackContext = (CallbackContext) objects[0];
            DocumentFile documentFile = (DocumentFile) objects[1];
            boolean includeSubFilesInfo = (boolean) objects[2];
            callbackContext.success(this.storageAccess.toJsonObject(documentFile, includeSubFilesInfo));
            return null;
        }

        @Override
        protected final Void doInBackground(Object... objects) {
            return runCallback(objects);
        }
    }


    /**
     * These are the JSON property names written by toJsonArray and toJsonObject and read on the
     * JavaScript side. Renaming one changes the shape of every reply.
     */
    interface FileInfoKeys {

        static final String typeKey = "type";
        static final String nameKey = "name";
        static final String canReadKey = "canRead";
        static final String canWriteKey = "canWrite";
        static final String uriKey = "uri";
        static final String isDirectoryKey = "isDirectory";
        static final String isFileKey = "isFile";
        static final String isVirtualKey = "isVirtual";
        static final String lengthKey = "length";
        static final String listFilesKey = "listFiles";
        static final String listFilesLengthKey = "listFilesLength";
    }

    /**
     * Builds one object per DocumentFile, in list order. An entry whose put throws JSONException
     * is logged and left out, so the array can be shorter than the input.
     */
    private static JSONArray toJsonArray(ArrayList<DocumentFile> documentFileArrayList) {
        JSONArray jsonArray = new JSONArray();
        for (DocumentFile documentFile : documentFileArrayList) {
            JSONObject fileInfo = new JSONObject();
            try {
                fileInfo.put(FileInfoKeys.typeKey, documentFile.getType());
                fileInfo.put(FileInfoKeys.nameKey, documentFile.getName());
                fileInfo.put(FileInfoKeys.canReadKey, documentFile.canRead());
                fileInfo.put(FileInfoKeys.canWriteKey, documentFile.canWrite());
                fileInfo.put(FileInfoKeys.uriKey, documentFile.getUri());
                fileInfo.put(FileInfoKeys.isDirectoryKey, documentFile.isDirectory());
                fileInfo.put(FileInfoKeys.isFileKey, documentFile.isFile());
                fileInfo.put(FileInfoKeys.isVirtualKey, documentFile.isVirtual());
                fileInfo.put(FileInfoKeys.lengthKey, documentFile.length());
                // Only directories get a child count. listFiles queries the provider, so the cost
                // grows with the size of the folder.
                if(documentFile.isDirectory()) {
                    fileInfo.put(FileInfoKeys.listFilesLengthKey, documentFile.listFiles().length);
                }
                jsonArray.put(fileInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * With the flag false, this returns the folder's own fields taken from toJsonArray. With the
     * flag true, it returns a fresh object holding only listFiles, and the folder's own fields in
     * jsonArray are not copied into it.
     */
    private JSONObject toJsonObject(DocumentFile documentFile, boolean includeSubFilesInfo) {

        ArrayList<DocumentFile> documentFileArrayList = new ArrayList<>();
        documentFileArrayList.add(documentFile);
        JSONObject fileInfo = new JSONObject();
        JSONArray jsonArray = toJsonArray(documentFileArrayList);
        if(includeSubFilesInfo) {
            try {
                JSONArray subJsonArray = new JSONArray();
                // Each child goes through toJsonArray separately, so the listing is one level
                // deep. Child folders carry listFilesLength but no nested listFiles.
                DocumentFile[] subFiles = documentFile.listFiles();
                for (DocumentFile subFile : subFiles) {
                    ArrayList<DocumentFile> subFileList = new ArrayList<>();
                    subFileList.add(subFile);
                    JSONArray subFileJson = toJsonArray(subFileList);
                    // getJSONObject(0) throws when that child's entry was skipped. The catch then
                    // ends the loop, and listFiles is never added.
                    subJsonArray.put(subFileJson.getJSONObject(0));
                }
                fileInfo.put(FileInfoKeys.listFilesKey, subJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // If toJsonArray skipped the entry, get(0) throws and the empty object created
                // above is returned.
                fileInfo = (JSONObject) jsonArray.get(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return fileInfo;
    }

    /**
     * onActivityResult compares against these values to tell which picker a result belongs to, so
     * the three must stay distinct.
     */
    public final static int REQUEST_CODE_OPEN_DOCUMENT = 73001;
    public final static int REQUEST_CODE_OPEN_DOCUMENT_TREE = 73000;
    public final static int REQUEST_CODE_CREATE_DOCUMENT = 73002;
}
