/*
 * Asks a version endpoint whether a silent resource update exists and, if so, downloads, verifies
 * and unpacks it into www/ through FileManager. check does the network request on a new thread and
 * calls download on that same thread, so every VersionCheckAdapter callback runs off the caller's
 * thread. Each path through check and download ends by calling either completion or notFound, with
 * progress reported along the way during a download. parseJson is a helper that decides between
 * object and array parsing by the first non-blank character.
 */
package com.ixbetia.wfiot.persenter;

import android.content.Context;

import com.ixbetia.wfiot.utils.Md5Util;
import com.ixbetia.wfiot.utils.internet.FileDownloadHelper;
import com.ixbetia.wfiot.utils.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

//检查网络服务器是否有新版本


public class VersionCheck {

    /**
     * Downloads the zip through FileDownloadHelper (a temp file in the app's cache), reporting
     * progress 0.0 - 100.0, checks its MD5 against zipMd5, unpacks it into www/ and reports
     * completion. Any failure, an MD5 mismatch included, reports notFound.
     */
    static void
    download(String zipUrl, String zipMd5, final VersionCheckAdapter adapter) {
        String path = null;
        try {
            // The helper reports each progress value as a Float, and it is passed straight to the
            // adapter as it arrives.
            path = FileDownloadHelper.getInstance().download(zipUrl, new Function1<Float, Unit>() {
                @Override
                public Unit invoke(Float percentage) {
                    adapter.progress(percentage);
                    return Unit.INSTANCE;
                }
            });
            if (path == null) {
                adapter.notFound();
                return;
            }
            String md5 = Md5Util.getFileMD5(path);
            // The comparison ignores case, so an upper-case hex digest from the server matches a
            // lower-case one computed locally. A null local digest also counts as a mismatch.
            if (md5 == null || !md5.equalsIgnoreCase(zipMd5)) {
                Logger.e("WFupdate", "MD5 mismatch. expect:" + zipMd5 + " act:" + md5);
                adapter.notFound();
                return;
            }
            InputStream in = new FileInputStream(path);
            try {
                FileManager.getInstance().unzipFile(in);
            } finally {
                in.close();
            }
            adapter.completion();
        } catch (Exception error) {
            Logger.e("WFupdate", error.toString());
            adapter.notFound();
        } finally {
            // Deletes the downloaded file in every outcome, including an MD5 mismatch and a failed
            // unzip, so a rejected zip is never kept.
            if (path != null) {
                new File(path).delete();
            }
        }
    }


    public static void check(final Context context, final VersionCheckAdapter adapter) throws Exception {

        // With no adapter there is no one to report to, so no thread or request is started.
        if (adapter == null) return;


        // The request runs on a new thread because blocking network I/O is not allowed on
        // Android's main thread; adapter calls therefore come from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String str;
                try {
                    String url = HttpVersionParams.getUrl(context);
                    URL mURL = new URL(url);
                    URLConnection mURLConnection = mURL.openConnection();
                    // Limits each read to 5000 ms of waiting; a timeout throws and ends in
                    // notFound through the catch below.
                    mURLConnection.setReadTimeout(5000);
                    InputStream inStream = mURLConnection.getInputStream();
                    InputStreamReader inStreamReader = new InputStreamReader(inStream, StandardCharsets.UTF_8);
                    BufferedReader buffReader = new BufferedReader(inStreamReader);
                    StringBuilder result = new StringBuilder();
                    // readLine drops line breaks, so a multi-line response is joined into one
                    // string before parsing.
                    while ((str = buffReader.readLine()) != null) {
                        result.append(str);
                    }
                    buffReader.close();

                    if (result.toString().length() == 0) {
                        adapter.notFound();
                        return;
                    }

                    // parseJson can return null. object.toString() would then throw
                    // NullPointerException, which the catch turns into notFound.
                    Object object = parseJson(result.toString());
                    Logger.e("WFupdate", object.toString());
                    // Requires exactly a JSONObject, so a top-level JSON array ends in notFound.
                    if (object.getClass() == JSONObject.class) {
                        // A missing data key, or a value of another type, throws and is caught,
                        // ending in notFound.
                        JSONObject data = (JSONObject) ((JSONObject) object).get("data");

                        // The cast throws ClassCastException if isAppNeedUpdate is not a JSON
                        // boolean, and unboxing in the test below throws if it is null. Either way
                        // the result is notFound.
                        Boolean isAppNeedUpdate = (Boolean) data.get("isAppNeedUpdate");
                        Object type = data.get("type");
                        // Download only when no app update is needed and type equals SILENT;
                        // otherwise notFound is reported.
                        if (isAppNeedUpdate == false && "SILENT".equals(type))
                            download(data.getString("zipUrl"), data.getString("zipMd5"), adapter);
                        else
                            adapter.notFound();
                    } else {
                        adapter.notFound();
                    }

                } catch (Exception error) {
                    Logger.e("WFupdate", error.toString());
                    adapter.notFound();
                }
            }
        }).start();


    }

    /**
     * Returns a JSONArray for text starting with '[', a JSONObject for '{', and null for any other
     * first character or a parse error. Leading and trailing whitespace is trimmed first. A body
     * of only whitespace trims to empty, and charAt(0) then throws
     * StringIndexOutOfBoundsException, which is not caught here.
     */
    static Object
    parseJson(String json) {
        Object object = null;
        try {


            json = json.trim();
            if (json.charAt(0) == '[') {
                object = new JSONArray(json);
            } else if (json.charAt(0) == '{') {
                object = new JSONObject(json);
            }
        } catch (JSONException e) {
        }
        return object;
    }
}
