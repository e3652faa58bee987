// Stand-in for Unity's player, which loads the plug-ins: the game's Activity, and the messages sent back to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String function, String message) {
        String line = gameObject + "." + function + "(" + message + ")";
        System.out.println(line);
        messages.add(line);
    }
}
