/*
 * Maps screen class names to fixed analytics event strings for page entry and page leave. Two
 * static maps are filled once in the static initializer and are read only through the two lookup
 * methods. A caller passes a simple class name such as "HomeActivity" and gets back the matching
 * event string, or an empty string when the name is not mapped. The two maps are filled
 * separately, so a name can have an entry event without a leave event.
 */
package com.gallanor.xprint.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 彩印页面上报
 */
public class LogPageList {


    /**
     * Keyed by simple class name, valued by the event string to report when that screen is
     * entered; filled only by the static block.
     */
    private static Map<String, String> mapEnter = new HashMap();
    /**
     * Keyed the same way as mapEnter but holding leave events; it has 25 entries against
     * mapEnter's 26.
     */
    private static Map<String, String> mapLeave = new HashMap();

    static {
        // Entry and leave names differ only in their _ENTER or _LEAVE suffix, except
        // PrintedImagePreviewActivity, which is only in mapEnter, so setLeaveList returns "" for
        // it.
        mapEnter.put("SplashActivity","LAUNCH_EVENT_Launch_ENTER");
        mapEnter.put("LoginActivity","PAGE_EVENT_HTLoginVC_ENTER");
        mapEnter.put("HomeActivity","PAGE_EVENT_HTHomeVC_ENTER");
        mapEnter.put("UserCenterActivity","PAGE_EVENT_HTUserCenterVC_ENTER");
        mapEnter.put("PrintedImageListActivity","PAGE_EVENT_HTPrintedVC_ENTER");
        mapEnter.put("PrintedImagePreviewActivity","PAGE_EVENT_HTRePrintVC_ENTER");
        mapEnter.put("PrintListActivity","PAGE_EVENT_HTMyPrinterVC_ENTER");
        mapEnter.put("PrinterDetainInfoActivity","PAGE_EVENT_HTPrinterDetailVC_ENTER");
        mapEnter.put("HelpActivity","PAGE_EVENT_HTHelpVC_ENTER");
        mapEnter.put("FeedBackV2Activity","PAGE_EVENT_HTFeedbackVC_ENTER");
        mapEnter.put("ProductionManualActivity","PAGE_EVENT_HTHelpWebVC_ENTER");
        mapEnter.put("ARDetectActivity","PAGE_EVENT_HTARScanVC_ENTER");
        mapEnter.put("VideoListActivity","PAGE_EVENT_HTVideoChooseVC_ENTER");
        mapEnter.put("VideoClipActivity","PAGE_EVENT_HTVideoClipVC_ENTER");
        mapEnter.put("FrameSelectActivityV2","PAGE_EVENT_HTVideoFrameVC_ENTER");
        mapEnter.put("AlbumListActivity","PAGE_EVENT_HTAlbumListVC_ENTER");
        mapEnter.put("PhotoListActivity","PAGE_EVENT_HTImageChooseVC_ENTER");
        mapEnter.put("ChooseIDCardSizeActivity","PAGE_EVENT_HTIDPhotoListVC_ENTER");
        mapEnter.put("ResizeIdCardPhotoActivity","PAGE_EVENT_HTIDPhotoEditVC_ENTER");
        mapEnter.put("PhotoPreviewActivity","PAGE_EVENT_HTPrintPreviewVC_ENTER");
        mapEnter.put("PhotoEditActivity","PAGE_EVENT_HTImageEditVC_ENTER");
        mapEnter.put("PrintStatusActivity","PAGE_EVENT_HTPrintingVC_ENTER");
        mapEnter.put("AppGuideActivity","PAGE_EVENT_HTGuidanceVC_ENTER");
        mapEnter.put("UpdateAppActivity","PAGE_EVENT_HTVersionVC_ENTER");
        mapEnter.put("IdCardPreviewActivity","PAGE_EVENT_HTIdPhotoPreviewVC_ENTER");
        mapEnter.put("BluetoothOtaActivity","PAGE_EVENT_HTPrintVersionVC_ENTER");
        mapLeave.put("SplashActivity","LAUNCH_EVENT_Launch_LEAVE");
        mapLeave.put("LoginActivity","PAGE_EVENT_HTLoginVC_LEAVE");
        mapLeave.put("HomeActivity","PAGE_EVENT_HTHomeVC_LEAVE");
        mapLeave.put("UserCenterActivity","PAGE_EVENT_HTUserCenterVC_LEAVE");
        mapLeave.put("PrintedImageListActivity","PAGE_EVENT_HTPrintedVC_LEAVE");
        mapLeave.put("PrintListActivity","PAGE_EVENT_HTMyPrinterVC_LEAVE");
        mapLeave.put("PrinterDetainInfoActivity","PAGE_EVENT_HTPrinterDetailVC_LEAVE");
        mapLeave.put("HelpActivity","PAGE_EVENT_HTHelpVC_LEAVE");
        mapLeave.put("FeedBackV2Activity","PAGE_EVENT_HTFeedbackVC_LEAVE");
        mapLeave.put("ProductionManualActivity","PAGE_EVENT_HTHelpWebVC_LEAVE");
        mapLeave.put("ARDetectActivity","PAGE_EVENT_HTARScanVC_LEAVE");
        mapLeave.put("VideoListActivity","PAGE_EVENT_HTVideoChooseVC_LEAVE");
        mapLeave.put("VideoClipActivity","PAGE_EVENT_HTVideoClipVC_LEAVE");
        mapLeave.put("FrameSelectActivityV2","PAGE_EVENT_HTVideoFrameVC_LEAVE");
        mapLeave.put("AlbumListActivity","PAGE_EVENT_HTAlbumListVC_LEAVE");
        mapLeave.put("PhotoListActivity","PAGE_EVENT_HTImageChooseVC_LEAVE");
        mapLeave.put("ChooseIDCardSizeActivity","PAGE_EVENT_HTIDPhotoListVC_LEAVE");
        mapLeave.put("ResizeIdCardPhotoActivity","PAGE_EVENT_HTIDPhotoEditVC_LEAVE");
        mapLeave.put("PhotoPreviewActivity","PAGE_EVENT_HTPrintPreviewVC_LEAVE");
        mapLeave.put("PhotoEditActivity","PAGE_EVENT_HTImageEditVC_LEAVE");
        mapLeave.put("PrintStatusActivity","PAGE_EVENT_HTPrintingVC_LEAVE");
        mapLeave.put("AppGuideActivity","PAGE_EVENT_HTGuidanceVC_LEAVE");
        mapLeave.put("UpdateAppActivity","PAGE_EVENT_HTVersionVC_LEAVE");
        mapLeave.put("IdCardPreviewActivity","PAGE_EVENT_HTIdPhotoPreviewVC_LEAVE");
        mapLeave.put("BluetoothOtaActivity","PAGE_EVENT_HTPrintVersionVC_LEAVE");

    }

  /**
   * Despite its name, this only looks up a value and changes nothing. For example, "HomeActivity"
   * gives "PAGE_EVENT_HTHomeVC_ENTER", while an unknown name or null gives "". No null key is ever
   * stored, so a null argument fails the key check.
   */
  public static String setEnterList(String str){
        // Checking the key before calling get means an unmapped name returns "" instead of null,
        // so callers never receive null.
        if(mapEnter.keySet().contains(str)){
            return mapEnter.get(str);
        }
        return "";
  }


  /**
   * Mirrors setEnterList against mapLeave. For example, "SplashActivity" gives
   * "LAUNCH_EVENT_Launch_LEAVE", and any name without a leave entry gives "".
   */
  public static String setLeaveList(String str){
      if(mapLeave.keySet().contains(str)){
          return mapLeave.get(str);
      }
      return "";
  }

}
