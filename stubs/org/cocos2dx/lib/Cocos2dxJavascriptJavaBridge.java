// Stand-in for the Cocos2d-x script bridge: prints the script it is given instead of running it.
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {
    public static int evalString(String js) {
        System.out.println("script: " + js);
        return 0;
    }
}
