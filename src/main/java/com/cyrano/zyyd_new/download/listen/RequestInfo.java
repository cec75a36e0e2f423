/*
 * Pairs a running download's handler with its chapter so RequestQueue can find the handler by
 * chapter id. With no equals override, two instances are equal only when they are the same object.
 */
package com.cyrano.zyyd_new.download.listen;

import com.lidroid.xutils.http.HttpHandler;
import com.cyrano.zyyd_new.info.ListenChapterInfo;

import java.io.File;

public class RequestInfo {

    private HttpHandler<File> handler;
    private ListenChapterInfo info;
    
    public RequestInfo(HttpHandler<File> handler, ListenChapterInfo info) {
        super();
        this.handler = handler;
        this.info = info;
    }
    public ListenChapterInfo getInfo() {
        return info;
    }
    public void setInfo(ListenChapterInfo info) {
        this.info = info;
    }
    public HttpHandler<File> getHandler() {
        return handler;
    }
    public void setHandler(HttpHandler<File> handler) {
        this.handler = handler;
    }

}
