package com.ixbetia.wfiot.utils;

import com.ixbetia.wfiot.utils.log.Logger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * MD5 of the file's content as 32 lower-case hex characters, or null when the path is null or
     * the file cannot be read.
     */
    public static String getFileMD5(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return HexUtils.byteArrToHexStr(digest.digest());
        } catch (Exception e) {
            Logger.c("MD5计算失败", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
