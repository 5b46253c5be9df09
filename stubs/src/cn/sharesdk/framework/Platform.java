// Stand-in for ShareSDK (cn.sharesdk.framework), not the real SDK.
package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's platform object, not the real ShareSDK. It only answers the call the
 * Messenger plug-in makes; it has no short-link service.
 */
public class Platform {

    /**
     * Returns the link unchanged (the stand-in shortens nothing); the flag is ignored.
     */
    public String getShortLintk(String link, boolean flag) {
        return link;
    }
}
