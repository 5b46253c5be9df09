/*
 * Keeps one shared helper that holds a context, a platform and an app id, and starts shares from
 * them. The first call to getInstance fixes the context. init must be called before share, because
 * share passes the stored platform and app id to a new FacebookMessengerShareActivity along with
 * the per-call parameters, then shows it on that context. prepareImageFile is separate from
 * sharing: it returns a path ending in a known image extension, copying the file when needed.
 */
package cn.sharesdk.facebookmessenger;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.mob.tools.utils.BitmapHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FacebookMessengerHelper {

    /** 实例 */
    private static FacebookMessengerHelper instance;
    /** app id*/
    private String appId;
    /** 上下文 */
    private Context context;
    /** Platform对象 */
    private Platform platform;

    private FacebookMessengerHelper(Context context) {
        this.context = context;
    }

    /**  获取實例*/
    public static FacebookMessengerHelper getInstance(Context context){
        // Only the first call creates the instance, so any context passed on later calls is
        // ignored.
        if(null == instance){
            instance = new FacebookMessengerHelper(context);
        }
        return instance;
    }

    public void init(Platform platform, String appId){
        this.appId = appId;
        this.platform = platform;
    }

    public void share(int shareType, String imagePath,
            String mediaPath, PlatformActionListener listener, String title, String shortLink, String text) {

        // Each share builds a fresh activity object, so parameters from one share never carry over
        // to the next.
        FacebookMessengerShareActivity activity = new FacebookMessengerShareActivity();
        activity.setPlatformAndAppId(platform, appId);
        activity.setListener(listener);
        activity.setShareParams(shareType, imagePath, mediaPath, title, shortLink, text);
        activity.show(context, null);
    }

    public String prepareImageFile(String imagePath) throws IOException {
        // The lower-cased copy is used only for the extension test, so the returned path keeps the
        // caller's case.
        String imageFile = imagePath.toLowerCase();
        if(!imageFile.endsWith(".png")
                && !imageFile.endsWith(".jpg")
                && !imageFile.endsWith(".jpeg")
                && !imageFile.endsWith(".bmp")){

            String mime = BitmapHelper.getMime(imagePath);
            StringBuilder newImageFile = new StringBuilder();
            // The copy's path is the original path plus a dot and the detected MIME suffix; for
            // example, a suffix of "png" turns "/sdcard/a" into "/sdcard/a.png".
            newImageFile.append(imagePath).append(".").append(mime);
            File copyFile = new File(newImageFile.toString());
            // A copy that already exists is reused as it is and is not written again.
            if(!copyFile.exists()){
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                File original = new File(imagePath);
                copyFile = new File(newImageFile.toString());
                try (InputStream is = new FileInputStream(original);
                     OutputStream os = new FileOutputStream(copyFile)) {
                    // bytesRead starts at 0, so the first pass writes nothing. The loop ends when
                    // read returns -1.
                    while(bytesRead != -1){
                        os.write(buffer, 0, bytesRead);
                        bytesRead = is.read(buffer);
                    }
                }
            }
            // The suffixed path is returned whether the copy was made on this call or on an
            // earlier one.
            return newImageFile.toString();
        }else{
            return imagePath;
        }
    }
}
