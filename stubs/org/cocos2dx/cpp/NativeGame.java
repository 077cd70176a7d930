// Stand-in for the native game (C++ on cocos2d-x), which is not rebuilt here: its side of AppActivity's
// four native callbacks. A Robolectric shadow of AppActivity, declared in robolectric.properties; it keeps
// the last value the game was told by each callback (-1 until then), and nothing else.
package org.cocos2dx.cpp;

import chen.jinhua.ThreeMouseBaby.AppActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class NativeGame extends ShadowActivity {

    public static int permission = -1;
    public static int sd = -1;
    public static int vip = -1;
    public static int startLevel = -1;

    @Implementation
    protected static void SetPermission(int state) {
        permission = state;
    }

    @Implementation
    protected static void SetSD(int state) {
        sd = state;
    }

    @Implementation
    protected static void SetVip(int state) {
        vip = state;
    }

    @Implementation
    protected static void StartLevel(int level) {
        startLevel = level;
    }
}
