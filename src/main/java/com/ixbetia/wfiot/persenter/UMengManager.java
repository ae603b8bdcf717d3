/*
 * Process-wide singleton, reached through getInstance, that declares the callback interfaces for
 * platform install checks, login, logout and sharing, and holds fields for the login, logout and
 * share callbacks and per-platform app keys. Each callback interface has a single callResponse
 * method taking an untyped Object. isAuth reports false for every argument and googleIsInstall
 * reports true for every argument.
 */
package com.ixbetia.wfiot.persenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixbetia.wfiot.utils.json.JsonData;

import java.util.Map;

import org.json.JSONException;

/**
 * UMeng服务
 */
public class UMengManager {


    /**
     * A private constructor forces every caller through getInstance.
     */
    private UMengManager() {
    }
    private static String TAG = UMengManager.class.getSimpleName();

    /**
     * 安装应用回调接口
     */
    public interface UMengManagerIsInstallAppCallback {
        /**
         * Takes an untyped Object, so the caller must know the concrete type of the response it
         * gets.
         */
        void callResponse(Object response);
    }

    /**
     * 用户授权回调接口
     */
    public interface UMengManagerPlatformLoginCallback {
        /**
         * Same single-method shape as the other callbacks, for the login result.
         */
        void callResponse(Object response);
    }

    /**
     * 用户注销回调接口
     */
    public interface UMengManagerPlatformLogoutCallback {
        /**
         * Same single-method shape as the other callbacks, for the logout result.
         */
        void callResponse(Object response);
    }

    /**
     * 分享结果回调接口
     */
    public interface UMengManagershareInfoCallback {
        /**
         * Same single-method shape as the other callbacks, for the share result.
         */
        void callResponse(Object response);
    }

    /**
     * Login, logout and share callbacks each get their own field, so storing one does not replace
     * the others.
     */
    private UMengManagerPlatformLoginCallback platformLoginCallback;

    private UMengManagerPlatformLogoutCallback platformLogoutCallback;

    private UMengManagershareInfoCallback platformShareCallback;

    private static final int GOOGLE_SIGN_IN = 9001;
    //app id app key
    private static String kQQAppKey = "YOUR_QQ_APP_KEY";
    private static String kQQAppSecretKey = "YOUR_QQ_APP_SECRET";

    private static String kWXAppKey = "YOUR_WX_APP_KEY";
    private static String kWXAppSecretKey = "YOUR_WX_APP_SECRET";

    private static String kFBAppKey = "YOUR_FB_APP_KEY";
    private static String kFBAppSecretKey = "YOUR_FB_APP_SECRET";

    private static String kTWAppKey = "";
    private static String kTWAppSecretKey = "";



    //单例实体
    private static volatile UMengManager manager;

    /**
     * Uses double-checked locking on the class object. The volatile field lets the unlocked first
     * check see a fully built instance.
     */
    public static UMengManager getInstance() {

        if (manager == null) {

            synchronized (UMengManager.class) {

                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (manager == null) {

                    manager = new UMengManager();
                }
            }
        }

        return manager;
    }


    private void setupPlatform(Context context, Activity activity) {
    }

    public void setup(Context context, Activity activity) {
    }


    private void logoutHandle(Map<String, String> map) throws JSONException {

    }

    /**
     * 用户授权
     *
     * @param context  此处必须使用activity的
     * @param activity 此处必须使用activity的
     * @param type     类型
     */
    public void doAuth(Context context, Activity activity, Integer type) {


    }

    /**
     * 解析微信数据
     *
     * @param map 微信授权返回的数据
     */
    private void parseWX(Map<String, String> map) throws JSONException {


    }

    /**
     * 解析QQ数据
     *
     * @param map QQ授权返回的数据
     */
    private void parseQQ(Map<String, String> map) throws JSONException {


    }

    /**
     * 解析FB数据
     *
     * @param map Facebook授权返回的数据
     */
    private void parseFB(Map<String, String> map) throws JSONException {


    }

    /**
     * 解析TW数据
     *
     * @param map Twitter授权返回的数据
     */
    private void parseTW(Map<String, String> map) throws JSONException {


    }


    /*
     * 分享到微信及QQ等
     * @param activity 此处必须使用activity的
     * */

    public void shareToPlatform(Activity activity, Integer peer, JsonData info, UMengManagershareInfoCallback callback) {


    }


    /**
     * 判断是否安装
     *
     * @param context  此处必须使用activity的
     * @param activity 此处必须使用activity的
     * @param type     类型
     */

    public void isInstallPlatformApp(Context context, Activity activity, Integer type, UMengManagerIsInstallAppCallback callback) {

    }

    public void platformLogin(Context context, Activity activity, Integer type, UMengManagerPlatformLoginCallback callback) {

    }

    public void platformLogout(Context context, Activity activity, Integer type, UMengManagerPlatformLogoutCallback callback) {

    }

    /**
     * Returns false whatever the context, activity or type, including null arguments.
     */
    public boolean
    isAuth(Context context,Activity activity, Integer type) {
        return false;
    }



    /**************************************google start   */

    private void googleSignIn(Activity activity) {

    }

    private void googleSignOut() {

    }

    private void setGoogle(Context context) {


    }

    /**************************************google  end   */


    /**************************************Activity回调处理   start  **********************************************************************/

    public void
    onActivityResult(int requestCode, int resultCode, Intent data) throws JSONException {


    }

    /**************************************Activity回调处理   end   **********************************************************************/

    /**
     * 判断google+是否有效
     *
     * @param context
     * @param activity
     */
    public boolean googleIsInstall(Context context, Activity activity) {//不需要判断

        // Returns true for any arguments, including null ones.
        return true;
    }
}
