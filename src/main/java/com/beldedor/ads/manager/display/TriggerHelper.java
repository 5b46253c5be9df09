/*
 * Gates and counts ad displays for an AdTypeConfig by delegating to its TriggerParam. A config
 * with no TriggerParam is always allowed and records nothing. Call canShow before showing an ad
 * and recordShow after it is shown.
 */
package com.beldedor.ads.manager.display;

import com.beldedor.ads.manager.adtypes.AdTypeConfig;
import com.beldedor.ads.tool.AdLog;

public class TriggerHelper {

    public static boolean canShow(AdTypeConfig adTypeConfig) {
        boolean result = true;
        TriggerParam triggerParam = adTypeConfig.getTriggerParam();
        if (triggerParam != null) {
            AdLog.logInfoIfDebug(adTypeConfig.getPlacement() + "开始判断是否达到显示条件");
            result = triggerParam.canShow();
            AdLog.logInfoIfDebug("TriggerHelper canShow return: " + result);
        }
        return result;
    }

    public static void recordShow(AdTypeConfig adTypeConfig) {
        TriggerParam triggerParam = adTypeConfig.getTriggerParam();
        if (triggerParam != null) {
            triggerParam.recordShow();
        }
    }
}
