// Stand-in for ShareSDK (cn.sharesdk.framework), not the real SDK.
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's share result listener, not the real ShareSDK. action is the platform's
 * action code (the Messenger plug-in passes 9 for share).
 */
public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable error);

    void onCancel(Platform platform, int action);
}
