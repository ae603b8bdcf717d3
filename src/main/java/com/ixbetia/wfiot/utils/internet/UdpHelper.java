/*
 * The lazily created shared instance forwards each send to the IUdpHelper passed to init, so init
 * must run before send.
 */
package com.ixbetia.wfiot.utils.internet;

public class UdpHelper implements IUdpHelper {

    private static UdpHelper sInstance;
    /**
     * Stays null until init is called; send calls it directly with no check.
     */
    private  IUdpHelper mHelper=null;


    public static UdpHelper getInstance() {
        if (sInstance == null) {
            synchronized (UdpHelper.class) {
                if (sInstance == null) {
                    sInstance = new UdpHelper();
                }
            }
        }
        return sInstance;
    }

    public void init(IUdpHelper helper) {
        this.mHelper = helper;
    }

    @Override
    public void send(String host, int port, String cmd) {
        mHelper.send(host,port,cmd);
    }
}
