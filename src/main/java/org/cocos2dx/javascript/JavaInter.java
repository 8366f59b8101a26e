/*
 * Static bridge between the Cocos JavaScript layer and the one AppActivity set by setAppInstance,
 * which must run before any other method. Getters answer on the calling thread; showLog,
 * sendFBLogin, showAdv and addRecord post their work to the UI thread and return an empty string
 * at once. callJavaScript goes the other way, building a yzGame call with quoted, escaped string
 * arguments and evaluating it on the GL thread.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JavaInter {
    /**
     * Shared by every static method; null until setAppInstance runs.
     */
    private static AppActivity m_appInstance = null;
    public static void setAppInstance(AppActivity ins){
        m_appInstance = ins;
    }

    public static String getMachineUID(String arg) {
        return m_appInstance.getMachineUID();
    }

    public static String getScreenInfo(String arg) {
        return m_appInstance.getScreenInfo();
    }

    public static String getAdvStatus(String arg) {
        return m_appInstance.getAdvStatus(arg);
    }

    public static String showLog(final String message){

        m_appInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_appInstance.showLog(message);
            }
        });

        return "";
    }

    public static String sendFBLogin(final String arg) {

        m_appInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_appInstance.sendFBLogin();
            }
        });
        return "";
    }

    public static String showAdv(final String arg) {

        m_appInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_appInstance.showAdv(arg);
            }
        });
        return "";
    }

    public static String addRecord(final String arg) {

        m_appInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_appInstance.addRecord(arg, true);
            }
        });
        return "";
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // A null value becomes the text null, which the caller still wraps in quotes. Backslashes
        // are doubled first so the ones added for quotes and line breaks are not doubled again;
        // a"b becomes a\"b.
        if (value == null) {
            return "null";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    public static void callJavaScript(final String funcName, final String[] args){
        m_appInstance.runOnGLThread(new Runnable() {
            @Override
            public void run() {

                // For funcName "onGetAdvReward" and args {"end"} this builds
                // yzGame.onGetAdvReward("end"); an empty array gives yzGame.onGetAdvReward(). args
                // must not be null.
                String retout = "yzGame."+funcName+"(";
                if (args.length > 0){
                    retout += "\""+escapeJsString(args[0])+"\"";
                    for (int i = 1; i < args.length; ++i){
                        retout += ",\""+escapeJsString(args[i])+"\"";
                    }
                    retout += ")";
                }
                else{
                    retout += ")";
                }

                Log.d("callJavaScript", retout);
                //调用javaScript
                Cocos2dxJavascriptJavaBridge.evalString(retout);
            }
        });
    }
}
