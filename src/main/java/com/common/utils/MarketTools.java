package com.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 跳转应用市场的工具
 */
public class MarketTools {
    /**
     * Lazily created shared instance; the class keeps no other per-instance state, so one object
     * serves every caller.
     */
    private static MarketTools tools;
    private static final String schemaUrl = "market://details?id=";

    /**
     * 获得工具类实例
     */
    public static MarketTools getTools() {
        if (tools == null)
            tools = new MarketTools();
        return tools;
    }

    /**
     * 获取设备品牌名称，跳转到相应手机应用市场
     */
    public boolean startMarket(Context ctx) {
        // The context's package name is the running app's own, so this opens the store page for
        // the calling app itself.
        String packageName = ctx.getPackageName();
        Log.e("MarketTools", "得到包名：" + packageName);

        return startMarket(ctx, packageName);
    }

    /**
     * @param ctx
     * @param packName 第三方包名
     */
    public boolean startMarket(Context ctx, String packName) {

        try {
            // Uppercased with Locale.ROOT, so a brand such as "acme" becomes "ACME" and is
            // compared against the all-caps BRAND constants without depending on the device
            // locale's casing rules.
            String brandName = getDeviceBrand().toUpperCase(Locale.ROOT);
            Log.e("MarketTools", "读取到手机厂商：" + brandName);
            // An empty brand gives up with false before any lookup or launch.
            if (TextUtils.isEmpty(brandName)) {
                Log.e("MarketTools", "没有读取到手机厂商~~");
                return false;
            }

            // getBrandName returns an empty string rather than null for an unrecognised brand, so
            // the emptiness test below is what sends unknown devices to the fallback stores.
            String packageName = getBrandName(brandName);
            Log.e("MarketTools", "对应市场的包名：" + packageName);
            // Unknown brand: the two fallback stores are probed in a fixed order and the first one
            // installed gets the launch. If neither is installed, control falls through to the
            // launch below with an empty store package.
            if (packageName == null || "".equals(packageName)) {
                // 跳转到百度应用市场
                if (isCheckBaiduOrYYB(ctx, PACKAGE_NAME.BAIDU_PACKAGE_NAME)) {
                    startMarket(ctx, packName, PACKAGE_NAME.BAIDU_PACKAGE_NAME);
                    return true;
                } else if (isCheckBaiduOrYYB(ctx, PACKAGE_NAME.TENCENT_PACKAGE_NAME)) {
                    startMarket(ctx, packName, PACKAGE_NAME.TENCENT_PACKAGE_NAME);
                    return true;
                }
            }

            // Reached for a recognised brand, or with an empty store package when no fallback is
            // installed. true is returned once the launch is attempted: openMarket catches and
            // logs its own failures, so a missing store does not turn this into false.
            startMarket(ctx, packName, packageName);
            return true;
        } catch (ActivityNotFoundException anf) {
            Log.e("MarketTools", "要跳转的应用市场不存在! " + anf);
        } catch (Exception e) {
            Log.e("MarketTools", "其他错误：" + e.getMessage());
        }

        return false;
    }

    /**
     * 跳转到应用市场，如果需要跳转到三方应用市场：packName为三方包名，packName2为三方应用市场包名 ；
     * 如果需要跳转到系统应用市场：packName为应用包名，packName2为对应手机应用市场包名
     *
     * @param context
     * @param packName  第三方包名
     * @param packName2
     */
    public void startMarket(Context context, String packName, String packName2) {
        // Delegates to openMarket and only logs what escapes it; nothing is rethrown, so callers
        // of this method get no failure signal.
        try {
            openMarket(context, packName, packName2);

        } catch (ActivityNotFoundException anf) {
            Log.e("MarketTools", "要跳转的应用市场不存在!!!");
        } catch (Exception e) {
            Log.e("MarketTools", "其他错误：" + e.getMessage());
        }
    }

    /**
     * Builds the market details URI for packName and starts an ACTION_VIEW activity restricted to
     * packName2 through setPackage, so only that store may handle it. If that store has no
     * matching activity, the platform throws ActivityNotFoundException, which is logged here.
     */
    private void openMarket(Context ctx, String packName, String packName2) {
        try {
            String url = schemaUrl + packName;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(packName2);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity be called from a non-Activity context,
            // such as an application context, which otherwise throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);

        } catch (ActivityNotFoundException anf) {
            Log.e("MarketTools", "要跳转的应用市场不存在!");
        } catch (Exception e) {
            Log.e("MarketTools", "其他错误：" + e.getMessage());

        }
    }

    /**
     * Thin alias over isInstalled, used when probing the fallback stores.
     */
    private boolean isCheckBaiduOrYYB(Context ctx, String packageName) {
        return isInstalled(packageName, ctx);
    }

    private boolean isInstalled(String packageName, Context context) {
        // An empty name is reported as not installed without querying PackageManager.
        if ("".equals(packageName)) {
            return false;
        } else if (packageName.length() > 0) {
            PackageInfo packageInfo = null;
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed;
                // the empty catch leaves packageInfo null, so the method answers false instead of
                // failing.
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return packageInfo != null;
        } else {
            return false;
        }
    }

    /**
     * Uppercased brand values that getBrandName compares against; comparisons are exact, so a
     * brand that differs in anything but case will not match.
     */
    public static class BRAND {
        public final static String HUAWEI_BRAND = "HUAWEI";
        public final static String MEIZU_BRAND = "MEIZU";
        public final static String MBLU = "MBLU";
        public final static String HTC_BRAND = "HTC";
        public final static String HONOR_BRAND = "HONOR";
        public final static String OPPO_BRAND = "OPPO";
        public final static String VIVO_BRAND = "VIVO";
        public static final String NIUBIA_BRAND = "NUBIA";
        public static final String XIAOLAJIAO_BRAND = "XIAOLAJIAO";
        public static final String LENOVO_BRAND = "LENOVO";
        public static final String ONE_PLUS_BRAND = "ONEPLUS";
        public static final String MEITU_BRAND = "MEITU";
        public static final String SONY_BRAND = "SONY";
        public final static String ZTE_BRAND = "ZTE";
        public static final String QH360_BRAND = "360";

        public final static String XIAOMI_BRAND = "XIAOMI";
        public final static String REDMI_BRAND = "REDMI";

        public static final String GOOGLE_BRAND = "GOOGLE";
        public static final String ZUK_BRAND = "ZUK";
    }

    /**
     * Store package names, passed to Intent.setPackage to pin the market intent to one store and
     * to isInstalled when probing the fallbacks.
     */
    public static class PACKAGE_NAME {
        public static final String MEIZU_PACKAGE_NAME = "com.meizu.mstore";
        public static final String OPPO_PACKAGE_NAME = "com.heytap.market";
        public static final String XIAOMI_PACKAGE_NAME = "com.xiaomi.market";
        public static final String HUAWEI_PACKAGE_NAME = "com.huawei.appmarket";
        public static final String VIVO_PACKAGE_NAME = "com.bbk.appstore";
        public static final String LIANXIANG_PACKAGE_NAME = "com.lenovo.leos.appstore";
        public static final String ZHUOYI_PACKAGE_NAME = "com.zhuoyi.market";
        public static final String TENCENT_PACKAGE_NAME = "com.tencent.android.qqdownloader";
        public static final String ANZHI_PACKAGE_NAME = "com.goapk.market";
        public static final String BAIDU_PACKAGE_NAME = "com.baidu.appsearch";
        public static final String QH360_PACKAGE_NAME = "com.qihoo.appstore";
        public static final String WANDOUJIA_PACKAGE_NAME = "com.wandoujia.phonenix2";
        public static final String PPZHUSHOU_PACKAGE_NAME = "com.pp.assistant";
        public static final String NIUBIA_PACKAGE_NAME = "com.nubia.neostore";
        public static final String ZTE_PACKAGE_NAME = "zte.com.market";
        public static final String MEITU_PACKAGE_NAME = "com.android.mobile.appstore";
        public static final String GOOGLE_PACKAGE_NAME = "com.android.vending";
    }

    /**
     * Maps an uppercased brand to a store package through an exact-match chain. Several brands
     * share one store package, and any brand not listed yields the empty string, which startMarket
     * treats as unknown.
     */
    private String getBrandName(String brand) {
        String markName = "";

        if (BRAND.HUAWEI_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.HUAWEI_PACKAGE_NAME;

        } else if (BRAND.OPPO_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.OPPO_PACKAGE_NAME;

        } else if (BRAND.VIVO_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.VIVO_PACKAGE_NAME;

        } else if (BRAND.XIAOMI_BRAND.equals(brand) || BRAND.REDMI_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.XIAOMI_PACKAGE_NAME;

        } else if (BRAND.LENOVO_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.LIANXIANG_PACKAGE_NAME;

        } else if (BRAND.QH360_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.QH360_PACKAGE_NAME;

        } else if (BRAND.MEIZU_BRAND.equals(brand) || BRAND.MBLU.equals(brand)) {
            markName = PACKAGE_NAME.MEIZU_PACKAGE_NAME;

        }  else if (BRAND.HONOR_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.HUAWEI_PACKAGE_NAME;

        } else if (BRAND.XIAOLAJIAO_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.ZHUOYI_PACKAGE_NAME;

        } else if (BRAND.ZTE_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.ZTE_PACKAGE_NAME;

        } else if (BRAND.NIUBIA_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.NIUBIA_PACKAGE_NAME;

        } else if (BRAND.ONE_PLUS_BRAND.equals(brand)) {
             markName = PACKAGE_NAME.OPPO_PACKAGE_NAME;

        } else if (BRAND.MEITU_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.MEITU_PACKAGE_NAME;

        } else if (BRAND.SONY_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.GOOGLE_PACKAGE_NAME;

        } else if (BRAND.GOOGLE_BRAND.equals(brand)) {
            markName = PACKAGE_NAME.GOOGLE_PACKAGE_NAME;

        }

        return markName;
    }

    /**
     * 获取设备品牌
     * @return 设备品牌
     */
    private String getDeviceBrand() {
        // The case of Build.BRAND varies between devices, hence the uppercasing in startMarket
        // before comparison.
        return Build.BRAND;
    }

}
