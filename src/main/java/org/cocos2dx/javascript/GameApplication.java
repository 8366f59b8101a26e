/*
 * The application class; it passes the game configuration from BasicConfig to CVApplication's
 * constructor.
 */
package org.cocos2dx.javascript;

import com.teltatra.basic.BasicConfig;
import com.teltatra.basic.CVApplication;

public class GameApplication extends CVApplication {
    public GameApplication() {
        super(BasicConfig.buildGameConfig());
    }
}
