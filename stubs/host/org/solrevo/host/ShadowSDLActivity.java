package org.solrevo.host;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

/** Engine stand-in: SDL's natives, which hand lifecycle and input to the native engine. */
@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {
    @Implementation
    protected static void onNativeKeyDown(int keyCode) {
        synchronized (Engine.class) {
            Engine.keys.add("down " + keyCode);
            Engine.record("key down " + keyCode);
        }
    }

    @Implementation
    protected static void onNativeKeyUp(int keyCode) {
        synchronized (Engine.class) {
            Engine.keys.add("up " + keyCode);
            Engine.record("key up " + keyCode);
        }
    }

    @Implementation
    protected static void onNativeMotion(int action, float x, float y) {
        Engine.record("motion action=" + action + " x=" + x + " y=" + y);
    }

    @Implementation
    protected static void nativeRunMain() {
        Engine.start();
    }

    @Implementation
    protected static void nativeResume() {
        Engine.record("resume");
    }

    @Implementation
    protected static void nativePause() {
        Engine.record("pause");
    }

    @Implementation
    protected static void nativeFocusChanged(boolean hasFocus) {
        Engine.record("focus " + hasFocus);
    }

    @Implementation
    protected static void nativeQuit() {
        Engine.quit();
    }

    @Resetter
    public static void reset() {
        Engine.reset();
    }
}
