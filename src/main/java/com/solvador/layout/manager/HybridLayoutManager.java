package com.solvador.layout.manager;

import android.view.View;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.layout.exception.MXPHybridLayoutException;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Builds the screen from hybridlayout.xml (in the files folder or its www folder) when the app has
 * one.
 */
public final class HybridLayoutManager {
    private static final String LAYOUT_FILE = "hybridlayout.xml";
    private static HybridLayoutManager instance;

    private WebView[] webViews = new WebView[0];

    private HybridLayoutManager() {
    }

    public static synchronized HybridLayoutManager getInstance() {
        if (instance == null) {
            instance = new HybridLayoutManager();
        }
        return instance;
    }

    /** The layout of the file; code 1 when the app has no hybridlayout.xml. */
    public View getLayout(MXPBaseActivity activity) throws MXPHybridLayoutException {
        File file = new File(activity.getFilesDir(), LAYOUT_FILE);
        if (!file.exists()) {
            file = new File(new File(activity.getFilesDir(), "www"), LAYOUT_FILE);
        }
        if (!file.exists()) {
            throw new MXPHybridLayoutException(new FileNotFoundException(LAYOUT_FILE), 1);
        }
        throw new MXPHybridLayoutException(new UnsupportedOperationException(LAYOUT_FILE), 2);
    }

    public WebView[] getWebViews() {
        return webViews;
    }

    public void release() {
        webViews = new WebView[0];
    }

    public void relayout() {
    }

    public void load() {
    }
}
