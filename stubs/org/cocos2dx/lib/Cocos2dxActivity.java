// Stand-in for the cocos2d-x engine's Cocos2dxActivity: the engine is not rebuilt here. It has only what
// AppActivity uses: the running activity as the static context, and the virtual-button setting.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private static Activity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    public void setEnableVirtualButton(boolean value) {
        // the engine's view would show or hide the navigation bar; there is no engine view here
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
