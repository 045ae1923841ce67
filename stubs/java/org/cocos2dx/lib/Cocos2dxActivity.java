/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project): it loads
 * the game's native library (stubs/native) and shows a plain view where the engine would render.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity {
    public static final String NATIVE_LIBRARY = "cocos2dlua";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary(NATIVE_LIBRARY);
        setContentView(new View(this));
    }
}
