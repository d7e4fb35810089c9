/*
 * A single shared manager parses the layout file into a LinearLayout of Cordova web views, one per
 * webview element, and keeps the views and their urls in two parallel arrays. Call getLayout
 * first: until it succeeds, the arrays are empty and load, relayout and getWebViews do nothing
 * useful. Both arrays are replaced together only after the whole file parses with at least one
 * pane, so load always pairs each view with the url read at the same position.
 */
package com.solvador.layout.manager;

import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpBaseProperties;
import com.solvador.layout.exception.MXPHybridLayoutException;

import org.apache.cordova.CordovaWebView;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Builds the screen from hybridlayout.xml (in the files folder or its www folder) when the app has
 * one: a layout whose orientation attribute is "horizontal" or "vertical", holding one webview
 * element per pane with its page (url) and share of the screen (weight), for example
 * &lt;layout orientation="vertical"&gt;&lt;webview url="top.html" weight="1"/&gt;&lt;/layout&gt;.
 */
public final class HybridLayoutManager {
    private static final String LAYOUT_FILE = "hybridlayout.xml";
    private static HybridLayoutManager instance;

    /**
     * Parallel to urls: index i of both arrays describes the same pane, in file order.
     */
    private WebView[] webViews = new WebView[0];
    private String[] urls = new String[0];

    private HybridLayoutManager() {
    }

    public static synchronized HybridLayoutManager getInstance() {
        if (instance == null) {
            instance = new HybridLayoutManager();
        }
        return instance;
    }

    /**
     * The layout of the file with a Cordova web view in each pane; code 1 when the app has no
     * hybridlayout.xml, code 2 when it can't be read.
     */
    public View getLayout(MXPBaseActivity activity) throws MXPHybridLayoutException {
        File file = new File(activity.getFilesDir(), LAYOUT_FILE);
        if (!file.exists()) {
            file = new File(new File(activity.getFilesDir(), "www"), LAYOUT_FILE);
        }
        if (!file.exists()) {
            throw new MXPHybridLayoutException(new FileNotFoundException(LAYOUT_FILE), 1);
        }
        ArrayList<WebView> views = new ArrayList<WebView>();
        ArrayList<String> pages = new ArrayList<String>();
        LinearLayout root = new LinearLayout(activity);
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Every start tag in the document is examined regardless of nesting, so webview
            // elements anywhere become panes of the one root, and the last layout element sets the
            // orientation.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("layout".equals(parser.getName())) {
                    // Any orientation other than "horizontal", including a missing attribute,
                    // gives a vertical layout.
                    root.setOrientation("horizontal".equals(parser.getAttributeValue(null, "orientation"))
                            ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                } else if ("webview".equals(parser.getName())) {
                    String weight = parser.getAttributeValue(null, "weight");
                    CordovaWebView cordovaWebView = activity.makeWebView();
                    activity.createViews(cordovaWebView);
                    activity.cordovaWebviewInit(cordovaWebView);
                    View view = cordovaWebView.getView();
                    view.setId(View.generateViewId());
                    // The weight shares the main axis among the panes; a missing weight counts as
                    // 1, and text that Float.parseFloat rejects throws, which the catch reports as
                    // code 2.
                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, weight == null ? 1f : Float.parseFloat(weight)));
                    root.addView(view);
                    views.add((WebView) view);
                    // A missing url attribute is stored as null and reaches changePagePath in
                    // load.
                    pages.add(parser.getAttributeValue(null, "url"));
                }
            }
        } catch (Exception e) {
            // Any failure while reading or building, such as bad XML, a bad weight or an error
            // from the activity, becomes code 2; the stored arrays keep their earlier contents.
            throw new MXPHybridLayoutException(e, 2);
        }
        // A file with no webview element yields null rather than an empty layout, and the earlier
        // views and urls are kept.
        if (views.isEmpty()) {
            return null;
        }
        webViews = views.toArray(new WebView[0]);
        urls = pages.toArray(new String[0]);
        return root;
    }

    public WebView[] getWebViews() {
        return webViews;
    }

    /** Called once the views are set up; they and their pages stay for load and destroy. */
    public void release() {
    }

    /** Lays the panes out again, as after a rotation. */
    public void relayout() {
        // The panes from getLayout share one root, so a single layout request on the first
        // attached pane's parent covers all of them.
        for (WebView webView : webViews) {
            if (webView.getParent() != null) {
                webView.getParent().requestLayout();
                return;
            }
        }
    }

    /** Loads each pane's page. */
    public void load() {
        // Index i of urls belongs to webViews[i], which is why both arrays come from the same
        // parse.
        for (int i = 0; i < webViews.length; i++) {
            ((MXPWebView) webViews[i]).getCordovaWebView().loadUrl(MxpBaseProperties.changePagePath(urls[i]));
        }
    }
}
