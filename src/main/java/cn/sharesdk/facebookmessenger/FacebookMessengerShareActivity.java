/*
 * Builds an ACTION_SEND intent aimed at package com.facebook.orca and starts it, reporting to a
 * listener with action code 9. The setters must run before onCreate, because onCreate reads all
 * the fields they fill. shareType selects the payload: type 4 sends a subject and text with a
 * link, type 2 sends an image stream, and any other type sends a media stream. Type 4 is launched
 * without expecting a result, while the other types are launched for a result that
 * onActivityResult turns into a complete or cancel callback.
 */
package cn.sharesdk.facebookmessenger;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

public class FacebookMessengerShareActivity extends FakeActivity {

    private String applicationId;
    private PlatformActionListener listener;
    private Platform platform;
    private String imagePath;
    private String mediaPath;
    /** 分享参数 */
    private int shareType;
    private String title;
    private String shortLink;
    private String text;
    /** 请求码*/
    private int requestCode;

	public FacebookMessengerShareActivity() {
	    // This placeholder stays only if setPlatformAndAppId is never called.
	    applicationId = "YOUR_FACEBOOK_APP_ID";
	}

    @Override
    public void onCreate() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Restricting the package means that if Messenger is absent, the launch throws, and the
        // catch reports onError.
        intent.setPackage("com.facebook.orca");

        switch (shareType) {
            case 4:
                intent.setType("text/plain");
                // A link share sends the subject, and the text with the link after it: a text
                // share carries no stream.
                String url = platform.getShortLintk(shortLink, false);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                // For example, text "Hi" and link "u" give "Hi u", while empty text sends only
                // "u".
                intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(text) ? url : text + " " + url);
                break;
            case 2:
                // With an empty path, the intent carries no type and no stream.
                if (!TextUtils.isEmpty(imagePath)) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, ResHelper.pathToContentUri(activity, imagePath));
                }
                break;
            default:
                // any other share type sends the media file, as video for type 6 and as audio otherwise
                if (!TextUtils.isEmpty(mediaPath)) {
                    if (shareType == 6) {
                        intent.setType("video/*");
                    } else {
                        intent.setType("audio/*");
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, ResHelper.pathToContentUri(activity, mediaPath));
                }
                break;
        }

        // A null or empty app id skips both extras.
        if (!TextUtils.isEmpty(applicationId)) {
            intent.putExtra("com.facebook.orca.extra.APPLICATION_ID",
                    applicationId);
            intent.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION",
                    20150314);
        }

        try {
            // A link share gets no result callback, so onActivityResult never runs for type 4.
            if(shareType == 4) {
                startActivity(intent);
            } else {
                startActivityForResult(intent, requestCode);
            }
            // Completion is reported as soon as the launch succeeds, and the page is finished here
            // only when a listener is set.
            if (listener != null) {
                listener.onComplete(platform, 9, null);
                finish();
            }
        } catch (Exception e) {
            if(listener != null) {
                listener.onError(platform, 9,
                        new Throwable("start Activity error!"));
            }
        }
    }

    public void setPlatformAndAppId(Platform platform, String appId){
        this.applicationId = appId;
        this.platform = platform;
    }

    public void setListener(PlatformActionListener listener){
        this.listener = listener;
    }

    /**
     *
     * @param shareType
     * @param imagePath file path of the image to share
     * @param mediaPath file path of the audio or video to share
     * @param title
     * @param shortLink
     * @param text
     */
    public void setShareParams(int shareType, String imagePath,String mediaPath,
                                             String title, String shortLink, String text){

        this.imagePath = imagePath;
        this.mediaPath = mediaPath;
        this.shareType = shareType;
        this.title = title;
        this.shortLink = shortLink;
        this.text = text;

    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Only results carrying this request code reach the listener, and result codes other than
        // OK or CANCELED report nothing.
        if ( listener != null && requestCode == this.requestCode && resultCode == Activity.RESULT_OK ) {
            listener.onComplete(platform, 9, null);
        } else if (listener != null && requestCode == this.requestCode && resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel(platform, 9);
        }
        // finish runs for every result, whether or not the listener was notified.
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }
}
