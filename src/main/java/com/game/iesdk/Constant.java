package com.game.iesdk;

//这里就写配置信息
public class Constant {
    //软件名称
    public static String SoftName = "示例出品方";
    //软件备案号
    public static String SoftNum = "2024SR1593663";
    //公司名称
    public static String CompanyName = "示例工作室";
    //公司邮箱
    public static String CompanyEmail = "contact@studio.example";
    //渠道号
    public static String Channel = "hwapk";


    //横幅id
    public static String BannerId = "YOUR_BANNER_ID";
    //插屏广告id
    public static String InterstitialId = "YOUR_INTERSTITIAL_ID";
    //原生广告id
    public static String NativeId = "YOUR_NATIVE_ID";
    //激励广告id
    public static String RewardId = "YOUR_REWARD_ID";

    //测试横幅id
    public static String BannerTestId = "YOUR_BANNER_TEST_ID";
    //测试插屏广告id
    public static String InterstitialTestId = "testb4znbuh3n2";
    //测试原生广告id
    public static String NativeTestId = "testy63txaom86";
    //测试激励广告id
    public static String RewardTestId = "testx9dtjwj8hp";

    //应用id
    public static String MediaId = "undefined";
    //适配年龄
    public static int Age = 8;
    //调试模式
    public static Boolean DEBUG = false;
    //隐私政策地址
    public static String PrivacyUrl = "http://privacy.example/";
}
