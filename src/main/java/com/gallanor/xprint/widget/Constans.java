/*
 * Holds public string constants that serve as tap and registration event keys, grouped by the
 * screen name inside each key. Each value is a string literal, so each field is a compile-time
 * constant that Java copies into every class that reads it, and changing a value here means
 * recompiling those classes. Every value but one equals its own field name.
 */
package com.gallanor.xprint.widget;

/**
 * Only static constants are declared, so callers read them through the class name and no state is
 * kept.
 */
public class Constans {

    /**
     * This is the one key without the TAP_EVENT_ prefix that every other constant here carries.
     */
    public static final String  REGISTER_EVENT = "REGISTER_EVENT";
    /**
     * HTHomeVC keys are split between this line and the block further down that starts with
     * ARPrint, so a new HTHomeVC key has to stay unique across both places.
     */
    public static final String  TAP_EVENT_HTHomeVC_buy = "TAP_EVENT_HTHomeVC_buy";//购买耗材
    /**
     * These HTUserCenterVC keys differ from the HTUserCenter_ keys near the end of the class,
     * which lack the VC part, so the two sets never compare equal.
     */
    public static final String  TAP_EVENT_HTUserCenterVC_printerDetail = "TAP_EVENT_HTUserCenterVC_printerDetail";//打印机信息
    public static final String  TAP_EVENT_HTUserCenterVC_printedImage = "TAP_EVENT_HTUserCenterVC_printedImage";//已打印图片
    public static final String  TAP_EVENT_HTUserCenterVC_printerList = "TAP_EVENT_HTUserCenterVC_printerList";//我的打印机
    public static final String  TAP_EVENT_HTUserCenterVC_version = "TAP_EVENT_HTUserCenterVC_version";//版本升级
    public static final String  TAP_EVENT_HTUserCenterVC_logout = "TAP_EVENT_HTUserCenterVC_logout";// 注销

    /**
     * UserCenterVCBuy keys differ from the HTHomeVCBuy keys below only by prefix, while the MI, JD
     * and TB suffixes repeat in both groups.
     */
    public static final String  TAP_EVENT_UserCenterVCBuy_MI = "TAP_EVENT_UserCenterVCBuy_MI";
    public static final String  TAP_EVENT_UserCenterVCBuy_JD = "TAP_EVENT_UserCenterVCBuy_JD";
    public static final String  TAP_EVENT_UserCenterVCBuy_TB = "TAP_EVENT_UserCenterVCBuy_TB";
    /**
     * Cancle here and cancle on the next line are two different strings because Java string
     * comparison is case-sensitive, so a check against one never matches the other.
     */
    public static final String  TAP_EVENT_UserCenterVCBuy_Cancle = "TAP_EVENT_UserCenterVCBuy_Cancle";
    public static final String  TAP_EVENT_UserCenterVCBuy_cancle = "TAP_EVENT_UserCenterVCBuy_cancle";


    /**
     * The delete suffix also appears under RePrintVC, but the full values differ, so each screen's
     * delete is matched on its own.
     */
    public static final String  TAP_EVENT_MyPrintImageVC_delete = "TAP_EVENT_MyPrintImageVC_delete";
    public static final String  TAP_EVENT_MyPrinterDetailVC_ignore = "TAP_EVENT_MyPrinterDetailVC_ignore";
    public static final String  TAP_EVENT_MyPrinterListVC_add = "TAP_EVENT_MyPrinterListVC_add";
    public static final String  TAP_EVENT_PrintedImageVC_select = "TAP_EVENT_PrintedImageVC_select";
    public static final String  TAP_EVENT_PrintedImageVC_finish = "TAP_EVENT_PrintedImageVC_finish";
    public static final String  TAP_EVENT_PrintedImageVC_edit = "TAP_EVENT_PrintedImageVC_edit";

    public static final String  TAP_EVENT_RePrintVC_delete = "TAP_EVENT_RePrintVC_delete";
    public static final String  TAP_EVENT_RePrintVC_print = "TAP_EVENT_RePrintVC_print";
    public static final String  TAP_EVENT_RePrintVC_play = "TAP_EVENT_RePrintVC_play";


    public static final String  TAP_EVENT_ARVC_guide = "TAP_EVENT_ARVC_guide";


    public static final String  TAP_EVENT_GuideVC_APP = "TAP_EVENT_GuideVC_APP";
    /**
     * The bare FeedBackVC key is a value of its own, and an equality check never treats it as
     * matching the suffixed FeedBackVC keys below.
     */
    public static final String  TAP_EVENT_FeedBackVC = "TAP_EVENT_FeedBackVC";
    public static final String  TAP_EVENT_FeedBackVC_send = "TAP_EVENT_FeedBackVC_send";
    public static final String  TAP_EVENT_FeedBackVC_phone = "TAP_EVENT_FeedBackVC_phone";
    public static final String  TAP_EVENT_FeedBackVC_webView = "TAP_EVENT_FeedBackVC_webView";


    /**
     * This is the only key whose value differs from its field name: the field says photoListCV
     * while the string says PhotoListVC, so text built from the field name will not equal this
     * value.
     */
    public static final String  TAP_EVENT_photoListCV_choose = "TAP_EVENT_PhotoListVC_choose";
    /**
     * AlbumkListVC is spelled the same way in both name and value, so it has to be matched exactly
     * as written.
     */
    public static final String  TAP_EVENT_AlbumkListVC_choose = "TAP_EVENT_AlbumkListVC_choose";



    public static final String  TAP_EVENT_HTHomeVC_ARPrint = "TAP_EVENT_HTHomeVC_ARPrint";//ar打印
    public static final String  TAP_EVENT_HTHomeVC_AlbumPrint = "TAP_EVENT_HTHomeVC_AlbumPrint";//相册打印
    public static final String  TAP_EVENT_HTHomeVC_addPrinter = "TAP_EVENT_HTHomeVC_addPrinter";//添加打印机
    public static final String  TAP_EVENT_HTHomeVC_addClose = "TAP_EVENT_HTHomeVC_addClose";//关闭添加打印机
    public static final String  TAP_EVENT_HTHomeVC_nextStep = "TAP_EVENT_HTHomeVC_nextStep";//连接打印机-下一步
    public static final String  TAP_EVENT_HTHomeVC_connect = "TAP_EVENT_HTHomeVC_connect";//wifi连接按钮
    public static final String  TAP_EVENT_HTHomeVC_jumpSet = "TAP_EVENT_HTHomeVC_jumpSet";//跳转wifi设置
    public static final String  TAP_EVENT_HTHomeVC_userCenter = "TAP_EVENT_HTHomeVC_userCenter";//个人中心
    public static final String  TAP_EVENT_HTHomeVC_IDPhotoPrint = "TAP_EVENT_HTHomeVC_IDPhotoPrint";//跳转证件照制作V
    public static final String  TAP_EVENT_HTHomeVC_ARScan = "TAP_EVENT_HTHomeVC_ARScan";//跳转智能扫描
    /**
     * HTHomeVCBuy has no underscore between VC and Buy, unlike HTHomeVC_buy above, so the two
     * prefixes never overlap.
     */
    public static final String  TAP_EVENT_HTHomeVCBuy_TB = "TAP_EVENT_HTHomeVCBuy_TB";
    public static final String  TAP_EVENT_HTHomeVCBuy_MI = "TAP_EVENT_HTHomeVCBuy_MI";
    public static final String  TAP_EVENT_HTHomeVCBuy_JD = "TAP_EVENT_HTHomeVCBuy_JD";
    /**
     * This is the same case-only pair as in the UserCenterVCBuy group, so the two cancel keys are
     * separate values and must each be matched.
     */
    public static final String  TAP_EVENT_HTHomeVCBuy_Cancle = "TAP_EVENT_HTHomeVCBuy_Cancle";
    public static final String  TAP_EVENT_HTHomeVCBuy_cancle = "TAP_EVENT_HTHomeVCBuy_cancle";
    public static final String  TAP_EVENT_HiARSDKVC_back = "TAP_EVENT_HiARSDKVC_back";//ar返回按钮



    //编辑
    public static final String  TAP_EVENT_HTImageEditVC_backHome = "TAP_EVENT_HTImageEditVC_backHome";//编辑图片--返回首页
    /**
     * leftRotate, vertical, horizontal and Xflip are four separate values under the HTImageEditVC
     * prefix, and none is an alias of another.
     */
    public static final String  TAP_EVENT_HTImageEditVC_leftRotate = "TAP_EVENT_HTImageEditVC_leftRotate";//编辑图片--左转
    public static final String  TAP_EVENT_HTImageEditVC_vertical = "TAP_EVENT_HTImageEditVC_vertical";//编辑图片--垂直
    public static final String  TAP_EVENT_HTImageEditVC_horizontal = "TAP_EVENT_HTImageEditVC_horizontal";//编辑图片--水平
    public static final String  TAP_EVENT_HTImageEditVC_effectSlect = "TAP_EVENT_HTImageEditVC_effectSlect";//编辑图片--编辑图片切换
    public static final String  TAP_EVENT_HTImageEditVC_Xflip = "TAP_EVENT_HTImageEditVC_Xflip";//编辑图片--切换左右
    public static final String  TAP_EVENT_HTImageEditVC_finish = "TAP_EVENT_HTImageEditVC_finish";//编辑图片--完成
    public static final String  TAP_EVENT_HTImageEditVC_cancel = "TAP_EVENT_HTImageEditVC_cancel";//编辑图片--取消


    public static final String  TAP_EVENT_HTLoginVC_lawAgree = "TAP_EVENT_HTLoginVC_lawAgree";//协议
    public static final String  TAP_EVENT_HTLoginVC_seeLaw = "TAP_EVENT_HTLoginVC_seeLaw";//协议书
    public static final String  TAP_EVENT_HTLoginVC_chooseCountry = "TAP_EVENT_HTLoginVC_chooseCountry";//选择国家地区
    public static final String  TAP_EVENT_HTLoginVC_sendCode = "TAP_EVENT_HTLoginVC_sendCode";//发送验证码
    public static final String  TAP_EVENT_HTLoginVC_login = "TAP_EVENT_HTLoginVC_login";//登录注册


    /**
     * HTVideoClip keys have no VC part, and the next key here differs from
     * TAP_EVENT_HTVideoFrame_next further down.
     */
    public static final String  TAP_EVENT_HTVideoClip_videoFrame = "TAP_EVENT_HTVideoClip_videoFrame";//截取视频帧
    public static final String  TAP_EVENT_HTVideoClip_next = "TAP_EVENT_HTVideoClip_next";
    public static final String  TAP_EVENT_HTVideoClip_image = "TAP_EVENT_HTVideoClip_image";
    public static final String  TAP_EVENT_HTVideoClip_videoSelect = "TAP_EVENT_HTVideoClip_videoSelect";
    public static final String  TAP_EVENT_HTVideoClip_videoPreview = "TAP_EVENT_HTVideoClip_videoPreview";


    public static final String  TAP_EVENT_HTPrintingVC_printAgain = "TAP_EVENT_HTPrintingVC_printAgain";//再次打印
    public static final String  TAP_EVENT_HTPrintingVC_backToHome = "TAP_EVENT_HTPrintingVC_backToHome";//返回home
//------------------------打印参数
    public static final String  TAP_EVENT_HTPrintPreviewVC_startPrint = "TAP_EVENT_HTPrintPreviewVC_startPrint";//打印参数预览vc--开始打印
    public static final String  TAP_EVENT_HTPrintPreviewVC_direction = "TAP_EVENT_HTPrintPreviewVC_direction";//打印参数预览vc--方向
    public static final String  TAP_EVENT_HTPrintPreviewVC_filter = "TAP_EVENT_HTPrintPreviewVC_filter";//打印参数预览vc--滤镜
    public static final String  TAP_EVENT_HTPrintPreviewVC_adjust = "TAP_EVENT_HTPrintPreviewVC_adjust";//参数调节页面


    public static final String  TAP_EVENT_HTVideoFrame_next = "TAP_EVENT_HTVideoFrame_next";

    public static final String  TAP_EVENT_HTVersionVC_setup = "TAP_EVENT_HTVersionVC_setup";//升级--安装
    public static final String  TAP_EVENT_HTVersionVC_download = "TAP_EVENT_HTVersionVC_download";//升级--下载

    /**
     * Both IDPhotoEditVC keys carry the same trailing note but hold different values, cancel and
     * nextStep.
     */
    public static final String  TAP_EVENT_IDPhotoEditVC_cancel = "TAP_EVENT_IDPhotoEditVC_cancel";//证件照编辑
    public static final String  TAP_EVENT_IDPhotoEditVC_nextStep = "TAP_EVENT_IDPhotoEditVC_nextStep";//证件照编辑
    public static final String  TAP_EVENT_IDPhotoVC_type = "TAP_EVENT_IDPhotoVC_type";

    public static final String  TAP_EVENT_IDPhotoPreviewVC_printer = "TAP_EVENT_IDPhotoPreviewVC_printer";

    /**
     * These four keys share their suffixes with four HTHomeVC keys (jumpSet, nextStep, addPrinter,
     * addClose) but hold their own values, so the two screens stay apart.
     */
    public static final String  TAP_EVENT_HTUserCenter_jumpSet = "TAP_EVENT_HTUserCenter_jumpSet";//跳转wifi设置
    public static final String  TAP_EVENT_HTUserCenter_nextStep = "TAP_EVENT_HTUserCenter_nextStep";//连接打印机-下一步
    public static final String  TAP_EVENT_HTUserCenter_addPrinter = "TAP_EVENT_HTUserCenter_addPrinter";//添加打印机
    public static final String  TAP_EVENT_HTUserCenter_addClose = "TAP_EVENT_HTUserCenter_addClose";//关闭添加打印机


}
