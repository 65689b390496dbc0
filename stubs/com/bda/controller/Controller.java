// Stand-in for com.bda.controller.Controller of the MOGA controller library, which is not
// available here. It holds no controller: getState(STATE_CONNECTION) answers ACTION_DISCONNECTED
// until a test or the start command calls connect(...), and keys and sticks stay released until
// press(...) or setAxis(...) is called.
package com.bda.controller;

import android.content.Context;

public class Controller {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_DISCONNECTED = 0;
    public static final int ACTION_CONNECTED = 1;
    public static final int ACTION_CONNECTING = 2;
    public static final int ACTION_VERSION_MOGA = 0;
    public static final int ACTION_VERSION_MOGAPRO = 1;
    public static final int STATE_CONNECTION = 1;
    public static final int STATE_CURRENT_PRODUCT_VERSION = 4;
    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;

    private static Controller instance;
    private static int connection = ACTION_DISCONNECTED;
    private static int version = ACTION_VERSION_MOGA;
    private static final boolean[] pressed = new boolean[256];
    private static final float[] axes = new float[2];

    private boolean initialized;
    private boolean acceptingConnections;
    private boolean paused;

    private Controller() {
    }

    /**
     * The context argument is ignored, and no controller service is bound; one shared instance is
     * made on the first call and returned from then on.
     */
    public static synchronized Controller getInstance(Context context) {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    /**
     * Only sets a flag and always returns true, whether or not any controller is present; getState
     * then reports the connection that the static connect(...) or disconnect() last set.
     */
    public boolean init() {
        initialized = true;
        return true;
    }

    public void allowNewConnections() {
        acceptingConnections = true;
    }

    public void disallowNewConnections() {
        acceptingConnections = false;
    }

    public int getState(int state) {
        if (state == STATE_CONNECTION) {
            return initialized ? connection : ACTION_DISCONNECTED;
        }
        if (state == STATE_CURRENT_PRODUCT_VERSION) {
            return version;
        }
        return 0;
    }

    public int getKeyCode(int keyCode) {
        return connection == ACTION_CONNECTED && keyCode >= 0 && keyCode < pressed.length && pressed[keyCode]
                ? ACTION_DOWN : ACTION_UP;
    }

    public float getAxisValue(int axis) {
        return connection == ACTION_CONNECTED && axis >= 0 && axis < axes.length ? axes[axis] : 0.0F;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void exit() {
        initialized = false;
        acceptingConnections = false;
    }

    // ---- for tests and the start command ----

    // connects a controller of the given product version (ACTION_VERSION_MOGA or ..._MOGAPRO)
    public static void connect(int productVersion) {
        version = productVersion;
        connection = ACTION_CONNECTED;
    }

    public static void disconnect() {
        connection = ACTION_DISCONNECTED;
        java.util.Arrays.fill(pressed, false);
        axes[0] = 0.0F;
        axes[1] = 0.0F;
    }

    public static void press(int keyCode) {
        pressed[keyCode] = true;
    }

    public static void release(int keyCode) {
        pressed[keyCode] = false;
    }

    public static void setAxis(int axis, float value) {
        axes[axis] = value;
    }

    public boolean isAcceptingConnections() {
        return acceptingConnections;
    }

    public boolean isPaused() {
        return paused;
    }
}
