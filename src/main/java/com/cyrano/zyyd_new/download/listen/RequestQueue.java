/*
 * Keeps the running listen downloads in one static list shared by the process.
 * ListenDownloadService adds to it on start and removes from it by chapter id on stop, success or
 * failure.
 */
package com.cyrano.zyyd_new.download.listen;

import android.util.Log;

import com.lidroid.xutils.http.HttpHandler;
import com.cyrano.zyyd_new.info.ListenChapterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestQueue {
    /** 正在下载的Handler和ListenChapterInfo对应的队列 */
    private static List<RequestInfo> requestInfos = new ArrayList<RequestInfo>();

    public static void addRequest(RequestInfo requestInfo) {
        // contains compares RequestInfo identity, so starting the same chapter twice adds two
        // entries; getHandlerById then returns the first.
        if(!requestInfos.contains(requestInfo)){
            requestInfos.add(requestInfo);
        }
    }
    
    public static HttpHandler<File> getHandlerById(ListenChapterInfo item) {
        HttpHandler<File> httpHandler = null;
        Log.i("getHandlerById",item.getChapter_id());
        for (RequestInfo info : requestInfos) {
            Log.i("getHandlerById",info.getInfo().getChapter_id());
            if (info.getInfo().getChapter_id().equals(item.getChapter_id())) {
                httpHandler = info.getHandler();
                break;
            }
        }
        return httpHandler;
    }
    
    public static void removeRequestById(ListenChapterInfo item) {
        for (int i = 0; i < requestInfos.size(); i++) {
            if (requestInfos.get(i).getInfo().getChapter_id().equals(item.getChapter_id())) {
                // Stepping i back re-checks the slot the next element shifts into: removing A from
                // [A, A, B] takes i through 0, -1, 0 and leaves [B].
                requestInfos.remove(i--);
            }
        }
    }
}
