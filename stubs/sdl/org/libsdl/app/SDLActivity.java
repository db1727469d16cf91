package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity) with the hooks this project added to
 * it. SDL itself is not in the repository; this plain Activity has only the members the app calls:
 * it lays out a content view with a placeholder where SDL's surface would be, starts the native
 * engine's main entry when initialization is allowed, and hands key, motion and focus events to the
 * engine through its natives.
 */
public class SDLActivity extends Activity {
    /** Receives scroll events of a spatial panel before the engine; true consumes the event. */
    public interface QuestPanelScrollInterceptor {
        boolean onQuestPanelScroll(float horizontal, float vertical);
    }

    private static SDLActivity current;
    private static volatile QuestPanelScrollInterceptor questPanelScrollInterceptor;

    /** Subclasses clear this to keep SDL from starting. */
    protected boolean mSDLInitializationAccepted = true;
    /** The content view: SDL's surface and the app's overlay controls. */
    protected ViewGroup mLayout;
    private boolean questPanelScrollRoutingEnabled;
    private boolean engineStarted;

    public static Context getContext() {
        return current;
    }

    public static void setQuestPanelScrollInterceptor(QuestPanelScrollInterceptor interceptor) {
        questPanelScrollInterceptor = interceptor;
    }

    public static void clearQuestPanelScrollInterceptor(QuestPanelScrollInterceptor interceptor) {
        if (questPanelScrollInterceptor == interceptor) {
            questPanelScrollInterceptor = null;
        }
    }

    protected void setQuestPanelScrollRoutingEnabled(boolean enabled) {
        questPanelScrollRoutingEnabled = enabled;
    }

    protected boolean shouldInitializeSDL() {
        return true;
    }

    protected boolean shouldKeepNativeFocusOnWindowFocusLoss() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new RelativeLayout(this);
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        mLayout.addView(surface, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
        if (mSDLInitializationAccepted && shouldInitializeSDL()) {
            System.loadLibrary("SDL2");
            System.loadLibrary("main");
            engineStarted = true;
            current = this;
            nativeRunMain();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (engineStarted) {
            current = this;
            nativeResume();
        }
    }

    @Override
    protected void onPause() {
        if (engineStarted) nativePause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (engineStarted && (hasFocus || !shouldKeepNativeFocusOnWindowFocusLoss())) {
            nativeFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onDestroy() {
        if (engineStarted) {
            engineStarted = false;
            nativeQuit();
        }
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        SDLInputDiagnostics.logKeyEvent("activity", event.getSource(), event);
        // Back stays the activity's (onBackPressed); every other key goes to the engine.
        if (!engineStarted || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            onNativeKeyDown(event.getKeyCode());
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            onNativeKeyUp(event.getKeyCode());
        }
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        QuestPanelScrollInterceptor interceptor = questPanelScrollInterceptor;
        if (questPanelScrollRoutingEnabled && interceptor != null
                && event.getActionMasked() == MotionEvent.ACTION_SCROLL
                && interceptor.onQuestPanelScroll(event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                        event.getAxisValue(MotionEvent.AXIS_VSCROLL))) {
            return true;
        }
        if (engineStarted && event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            SDLInputDiagnostics.logMotionEvent("generic", event);
            onNativeMotion(event.getActionMasked(), event.getX(), event.getY());
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The overlay controls take their touches first; the rest reaches the engine.
        if (super.dispatchTouchEvent(event)) return true;
        if (!engineStarted) return false;
        SDLInputDiagnostics.logMotionEvent("touch", event);
        onNativeMotion(event.getActionMasked(), event.getX(), event.getY());
        return true;
    }

    public static native void onNativeKeyDown(int keyCode);
    public static native void onNativeKeyUp(int keyCode);
    private static native void onNativeMotion(int action, float x, float y);
    private static native void nativeRunMain();
    private static native void nativeResume();
    private static native void nativePause();
    private static native void nativeFocusChanged(boolean hasFocus);
    private static native void nativeQuit();
}
