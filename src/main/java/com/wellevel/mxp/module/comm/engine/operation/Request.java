/*
 * Describes a request as a tree: each node carries a title, body, url, payload, scheme, mimeType,
 * charset, an optional CryptoHelper, a RootDetector options object, a depth and a list of child
 * Requests. All values are set once through RequestBuilder; the setters are private, so from
 * outside a built Request is read-only, though its children list is the same list object the
 * builder was given.
 */
package com.wellevel.mxp.module.comm.engine.operation;

import java.util.ArrayList;

public final class Request {

    /**
     * Depth is stored as given; nothing here derives it from the node's position in the children
     * tree.
     */
    private int depth = 0;

    private String title = null;
    private Object body = null;

    private RootDetector options = null;
    private CryptoHelper cipher = null;

    private String url;
    private Object payload = null;
    private String scheme = null;

    private String mimeType;
    private String charset;

    private ArrayList<Request> children = null;

    /**
     * Constructor
     *
     */
    private Request(RequestBuilder rb) {
        // Copies every builder field, so the builder's defaults apply to any value not set: url
        // "byteArray", mimeType "UTF-8", charset "big", depth 0, everything else null.
        this.title = rb.title;
        this.url = rb.url;
        this.body = rb.body;
        this.options = rb.options;
        this.mimeType = rb.mimeType;
        this.charset = rb.charset;
        this.cipher = rb.cipher;
        this.scheme = rb.scheme;
        this.payload = rb.payload;
        // The list reference is shared: adding to the builder's list after build also changes this
        // Request's children.
        this.children = rb.children;
        this.depth = rb.depth;
    }


    private void setTitle(String title) {
        this.title = title;
    }
    public final int getDepth() {
        return depth;
    }
    private void setDepth(int depth) {
        this.depth = depth;
    }


    public final String getTitle() {
        return title;
    }
    private void setBody(Object body) {
        this.body = body;
    }


    public final RootDetector getOptions() {
        return options;
    }
    private void setOptions(RootDetector options) {
        this.options = options;
    }

    public final String getUrl() {
        return url;
    }
    private void setUrl(String url) {
        this.url = url;
    }

    public final String getMimeType() {
        return mimeType;
    }
    private void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final String getCharset() {
        return charset;
    }
    private void setCharset(String charset) {
        this.charset = charset;
    }

    public final CryptoHelper getCipher() {
        return cipher;
    }
    private void setCipher(CryptoHelper cipher) {
        this.cipher = cipher;
    }

    public final String getScheme() {
        return scheme;
    }
    private void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public final Object getPayload() {
        return payload;
    }
    private void setPayload(Object payload) {
        this.payload = payload;
    }

    public final Object getBody() {
        return body;
    }

    /**
     * Returns the held list itself, or null when none was set, so callers can change the children
     * of a built Request through it.
     */
    public final ArrayList<Request> getChildren() {
        return children;
    }
    private void setChildren(ArrayList<Request> children) {
        this.children = children;
    }


    /**
     * Object builder
     *
     */
    public static final class RequestBuilder {

        private String title = null;
        private Object body = null;
        private RootDetector options = null;
        private CryptoHelper cipher = null;
        private ArrayList<Request> children = null;
        /**
         * Defaults are used as they stand when the matching method is not called; passing null to
         * a method replaces the default with null.
         */
        private String url = "byteArray";
        private Object payload = null;
        private String mimeType = "UTF-8";
        private String charset = "big";
        private String scheme = null;
        private int depth = 0;

        public final RequestBuilder title(String title) {
            this.title = title;
            return this;
        }

        public final RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public final RequestBuilder body(Object body) {
            this.body = body;
            return this;
        }

        public final RequestBuilder options(RootDetector options) {
            this.options = options;
            return this;
        }

        public final RequestBuilder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public final RequestBuilder charset(String charset) {
            this.charset = charset;
            return this;
        }

        public final RequestBuilder cipher(CryptoHelper cipher) {
            this.cipher = cipher;
            return this;
        }

        public final RequestBuilder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public final RequestBuilder payload(Object payload) {
            this.payload = payload;
            return this;
        }

        public final RequestBuilder children(ArrayList<Request> children) {
            this.children = children;
            return this;
        }

        public final RequestBuilder depth(int depth) {
            this.depth = depth;
            return this;
        }

        /**
         * Each call makes a new Request from the current settings, so one builder can produce
         * several; they share any children list and objects it holds.
         */
        public final Request build() {
            return new Request(this);
        }
    }

}
