package com.ixbetia.wfiot.utils.internet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpHelper implements IHttpHelper {

    /**
     * Created on the first getInstance call; the second null check inside the class lock stops two
     * racing threads from each creating an instance.
     */
    private static HttpHelper sInstance;
    private IHttpHelper mHttpHelper;
    /**
     * Maps a host to its probe outcome; entries are never removed, so a host's scheme is fixed
     * after its first probe.
     */
    private final Map<String, Boolean> isSupportHttps = new ConcurrentHashMap<>();

    public static HttpHelper getInstance() {
        if (sInstance == null) {
            synchronized (HttpHelper.class) {
                if (sInstance == null) {
                    sInstance = new HttpHelper();
                }
            }
        }
        return sInstance;
    }

    public void init(IHttpHelper httpHelper) {
        this.mHttpHelper = httpHelper;
    }

    @Override
    public String post(String url, String data, int maxretryTimes) {
        return mHttpHelper.post(handleServerUrl(url), data, maxretryTimes);
    }

    @Override
    public String post(String url, String data) {
        return mHttpHelper.post(handleServerUrl(url), data);
    }

    @Override
    public int maxRetryTimes() {
        return mHttpHelper.maxRetryTimes();
    }

    /**
     * 自动增加网络协议前缀
     *
     * @param url 服务器域名或者ip
     * @return 含有协议前缀的url
     */
    private String handleServerUrl(String url) {
        // A url starting with "http://" or "https://" in any letter case passes unchanged.
        if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
            return url;
        } else {
            if (isSupportHttps(url)) {
                return "https://" + url;
            } else {
                return "http://" + url;
            }
        }
    }

    private boolean isSupportHttps(String url) {
        String host = url;
        // The host is cut at the first ':' when there is one, else at the first '/', e.g.
        // "host:8080/api" and "host/api" both give "host".
        if (host.contains(":")) {
            host = host.substring(0, host.indexOf(":"));
        } else if (host.contains("/")) {
            host = host.substring(0, host.indexOf("/"));
        }
        // The probe runs once for each host and its result is reused for that host's later urls.
        if (!isSupportHttps.containsKey(host)) {
            Socket socket = new Socket();

            try {
                // A connect that fails or does not finish within 100 ms counts as no https support
                // for that host.
                socket.connect(new InetSocketAddress(host, 443), 100);
                isSupportHttps.put(host, true);
            } catch (IOException connectException) {
                isSupportHttps.put(host, false);
            } finally {
                try {
                    socket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }

            }
        }

        return isSupportHttps.get(host);
    }
}
