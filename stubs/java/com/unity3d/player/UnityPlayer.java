/*
 * Stand-in for the Unity engine's player view (the engine is not rebuilt here). UnitySendMessage
 * keeps each message it is sent, as "object.method(message)", for a run to read.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    public static final List<String> sentMessages = new ArrayList<String>();

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Unlike Unity, nothing reaches a game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (sentMessages) {
            sentMessages.add(gameObject + "." + method + "(" + message + ")");
        }
    }
}
