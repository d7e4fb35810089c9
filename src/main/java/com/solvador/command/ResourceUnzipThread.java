package com.solvador.command;

import android.content.res.AssetFileDescriptor;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.ResourceUpdateUtil;
import com.solvador.util.ZipHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ResourceUnzipThread extends Thread {
    final MxpBaseDelegator delegator;

    ResourceUnzipThread(MxpBaseDelegator delegator) {
        super();
        this.delegator = delegator;
    }

    @Override
    public final void run() {
        ZipHelper zipHelper = new ZipHelper();
        File dest = new File(ResourceUpdateUtil.rootDir, ResourceUpdateUtil.resourceDirName);
        FileInputStream is = null;
        try {
            ResourceUpdateListener listener = new ResourceUpdateListener(this);
            AssetFileDescriptor fd = this.delegator.mxp.getAssets().openFd("www.jet");
            is = fd.createInputStream();
            ZipInputStream zis = new ZipInputStream(is);
            // The first pass counts only non-directory entries, so directories are left out of the
            // progress total.
            int totalFileCount = 0;
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    totalFileCount++;
                }
                zipEntry = zis.getNextEntry();
            }
            // Extraction, from a newly opened stream, happens only when getAvailableSize for the
            // archive length returns a negative value; otherwise dialog 4 is requested, and this
            // path neither extracts nor starts the main page.
            if (ResourceUpdateUtil.getAvailableSize(fd.getLength()) < 0L) {
                zipHelper.unzipStreamWithProgress(this.delegator.mxp.getAssets().openFd("www.jet").createInputStream(), dest, listener, totalFileCount);
            } else {
                this.delegator.createDialog(4, null, 0, null);
            }
        } catch (Exception e) {
            LogUtil.log("MxpBaseDelegator", "www.jet 파일이 없습니다. ");
            LogUtil.log("MxpBaseDelegator", e);
            // A missing archive or any other failure ends up here. The old dialog is dismissed
            // from this worker thread, and ShowProgressTask puts a new one in its place on the UI
            // thread.
            if (this.delegator.progress != null) {
                this.delegator.progress.dismiss();
                this.delegator.progress = null;
            }
            this.delegator.mxp.runOnUiThread(new ShowProgressTask(this));
            try {
                // An install failure is reported and dialog 4 requested, but the version is still
                // promoted and runMainPage still called.
                this.delegator.updateUtil.installResources("www");
            } catch (IOException ex) {
                MXPReportHandler.getInstance().reportException(ex);
                LogUtil.log("MxpBaseDelegator", ex);
                this.delegator.createDialog(4, null, 0, null);
            }
            this.delegator.mxp.runOnUiThread(new DismissProgressTask(this));
            this.delegator.setResourceUpdateAppVersion();
            this.delegator.runMainPage();
        } finally {
            // Closes the stream used for the counting pass.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    MXPReportHandler.getInstance().reportException(ex);
                    LogUtil.log("MxpBaseDelegator", ex);
                }
            }
        }
    }
}
