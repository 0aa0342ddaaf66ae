/*
 * Static helpers used across the app: circular Glide thumbnails, a label and a color for a
 * round-trip time, device and screen lookups, string padding, the version name, subscription
 * checks, share and subscribe intents, and an internet check. Most methods stand alone. The
 * internet check runs in two stages: it first asks the platform for a connected network and only
 * then probes a fixed endpoint over HTTP. The subscription check reads purchase state for a fixed
 * set of product ids from the PremiumRepository singleton.
 */
package com.galvevo.news.vpn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galvevo.news.vpn.R;
import com.galvevo.news.vpn.subscribe.PremiumRepository;
import com.galvevo.news.vpn.ui.SubscribeActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    /**
     * Loads cover into imageView, cropped to fill and then to a circle; a null or empty cover
     * returns at once and leaves whatever the view already shows.
     */
    public static void setImageUrl(ImageView imageView, String cover) {
        if (TextUtils.isEmpty(cover))
            return;
        // The same placeholder is shown while loading, when loading fails and when the model is
        // null.
        RequestOptions requestOptions = new RequestOptions()
                .transform(new MultiTransformation<>(new CenterCrop(), new CircleCrop()))
                .placeholder(R.drawable.bg_news_placeholder)
                .error(R.drawable.bg_news_placeholder)
                .priority(Priority.NORMAL)
                .fallback(R.drawable.bg_news_placeholder);
        requestOptions.dontAnimate();

        // Disk caching is turned off, so these covers are neither read from nor written to Glide's
        // disk cache.
        RequestBuilder<Drawable> requestBuilder =
                Glide.with(imageView)
                        .load(cover)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
        requestBuilder.apply(requestOptions).into(imageView);
    }

    public static String rttString(Context context, int rtt) {
        return context.getResources().getString(R.string.profile_rtt, rtt);
    }

    /**
     * Picks a color by round-trip time: 0 to 99 gives the first color, 100 to 399 the second, and
     * anything else, negatives included, the third; for example, 250 falls in the second band and
     * -1 in the third.
     */
    public static int rttColor(Context context, int rtt) {
        int id = R.color.c_00c58b_a100;
        if (rtt >= 0 && rtt < 100) {
            id = R.color.c_00c58b_a100;
        } else if (rtt >= 100 && rtt < 400) {
            id = R.color.c_ffa11d_a100;
        } else {
            id = R.color.c_ff4433_a100;
        }
        return context.getResources().getColor(id);
    }

    /**
     * 获取设备uuid
     */
    public static String getDeviceUuid(Context context) {
        // Returns the platform ANDROID_ID from secure settings as the device id; nothing here
        // generates or stores one.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取手机屏幕宽度
     *
     * @param context
     * @return 像素点
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics localDisplayMetrics = context.getResources().getDisplayMetrics();
        return localDisplayMetrics.widthPixels;
    }

    /**
     * 获取手机屏幕高度
     *
     * @param context
     * @return 像素点
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics localDisplayMetrics = context.getResources().getDisplayMetrics();
        return localDisplayMetrics.heightPixels;
    }

    /**
     * Reads the platform's status_bar_height dimension by name; a null activity or a missing
     * resource (identifier 0) gives 0.
     */
    public static int getStatusBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * 按指定长度截断字符串，或在末尾用 padChar 补齐
     */
    public static String padEnd(String str, int desiredLength, char padChar) {
        // Negative lengths are rejected, and a null str throws NullPointerException on length().
        // Examples: ("abcdef", 3, '*') gives "abc", ("ab", 4, '*') gives "ab**", and a length of 0
        // gives an empty string.
        if (desiredLength < 0) {
            throw new IllegalArgumentException("Desired length is less than zero.");
        } else if (desiredLength <= str.length()) {
            return str.substring(0, desiredLength);
        } else {
            StringBuilder builder = new StringBuilder(str);
            while (builder.length() < desiredLength) {
                builder.append(padChar);
            }
            return builder.toString();
        }
    }

    /**
     * 获取版本名
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * True if any of the four product ids reads as purchased; the checks stop at the first hit.
     */
    public static boolean isUserSubscribed() {
        return isSkuPurchased("vpn_1m")
                || isSkuPurchased("vpn_3m")
                || isSkuPurchased("vpn_12m")
                || isSkuPurchased("7_day_free");
    }

    /**
     * Reads the repository's current value without waiting for an update; a null value or any
     * exception counts as not purchased.
     */
    private static boolean isSkuPurchased(String sub) {
        try {
            Boolean value = PremiumRepository.getInstance().isPurchased(sub).getValue();
            return value != null && value;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The caller's tag travels to SubscribeActivity under the "from" extra.
     */
    public static void startSubscribeActivity(Context context, String from) {
        Intent intent = new Intent(context, SubscribeActivity.class);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    /**
     * 分享
     */
    public static void shareMe(Context context) {
        String shareText = context.getResources().getString(R.string.menu_share_me);
        String emailTitle = context.getResources().getString(R.string.share_me_title);
        String content = context.getResources().getString(R.string.share_me_content);
        // The body is the share_me_content text, a space, and then the store page link for this
        // package.
        String emailContent = String.format("%s %s", content, getGoogleplayLink(context.getPackageName()));
        // The title goes into both EXTRA_TITLE and EXTRA_SUBJECT, and the chooser is headed by the
        // menu_share_me text.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TITLE, emailTitle);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, shareText));
    }

    public static String getGoogleplayLink(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    /**
     * 判断是否可以上Internet
     */
    public static boolean hasInternetAccess(Context context) {
        // Makes a blocking HTTP request, so it must run off the main thread, where Android refuses
        // network I/O; any exception, that refusal included, yields false.
        boolean result = false;
        try {
            // The probe is skipped when no connected network is reported, so offline checks return
            // quickly.
            if (isNetworkAvailable(context)) {
                URL url = new URL("https://clients3.google.com/generate_204");
                result = hasInternetAccessLocked(url);
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when an active network exists and is both available and connected.
        return !(info == null || !info.isAvailable() || !info.isConnected());
    }

    /**
     * Counts as online only on a 204 response with zero content length; any other code or an
     * IOException gives false, and the connection is disconnected in every case.
     */
    private static boolean hasInternetAccessLocked(URL url) {
        HttpURLConnection urlc = null;
        boolean success = false;
        try {
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("Connection", "close");
            // Redirects are not followed, so a redirecting response returns its own 3xx code and
            // fails the 204 test.
            urlc.setInstanceFollowRedirects(false);
            urlc.setUseCaches(false);
            // Waits up to 30 s for the connection to open and up to 30 s for the answer.
            urlc.setConnectTimeout(30000);
            urlc.setReadTimeout(30000);
            success = (urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlc.getContentLength() == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
        return success;
    }
}
