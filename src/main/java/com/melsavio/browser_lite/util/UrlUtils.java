/*
 * Static helpers that classify URL strings and pull host parts out of them. Most checks are plain
 * prefix or substring tests. Host parsing goes through URI or URL, and any exception falls back to
 * a default result. The two keyword lists are built lazily on first call inside synchronized
 * methods, so concurrent first calls still build each list only once.
 */
package com.melsavio.browser_lite.util;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
  public static final String HOME_URL = "about:blank";
  public static final String JS_HEAD = "javascript:";

  public static boolean isHomeUrl(String url) {
    // A null or empty URL counts as the home page, the same as the blank-page constant.
    return HOME_URL.equals(url) || TextUtils.isEmpty(url);
  }

  public static boolean isHttpUrl(String url) {
    // An empty URL also counts as HTTP, and the bare prefix test accepts https and any other
    // string that begins with these four letters.
    return TextUtils.isEmpty(url) || url.startsWith("http");
  }

  public static boolean isCustomSchemeUrl(String url) {
    // Any URL that doesn't start with one of these five prefixes is treated as custom, including a
    // bare host such as example.com.
    if (!url.startsWith("about://") && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://") && !url.startsWith("ftp://")) {
      return true;
    }
    return false;
  }

  public static boolean isAtRedirection(String url) {
    boolean isFit = false;
    try {
      final String authority = Uri.parse(url).getAuthority();
      isFit = !TextUtils.isEmpty(authority) && authority.indexOf("@") > 0;
    } catch (Exception e) {
      AppUtils.handleCaughtException(e);
    }
    boolean isHttp = url.startsWith("http://") || url.startsWith("https://");
    return isHttp && isFit;
  }


  public static String getHost(String url, boolean removeWWW) {
    try {
      URI uri = new URI(url);
      String domain = uri.getHost();
      if (!TextUtils.isEmpty(domain)) {
        domain = domain.toLowerCase();
        if (removeWWW) {
          if (domain.startsWith("www."))
            domain = domain.substring(4);
          else if (domain.startsWith("m."))
            domain = domain.substring(2);
          else if (domain.startsWith("wap."))
            domain = domain.substring(4);
          else if (domain.startsWith("3g."))
            domain = domain.substring(3);
          else if (domain.startsWith("touch."))
            domain = domain.substring(6);
        }

        return domain;
      }
    } catch (Exception e) {
      AppUtils.handleCaughtException(e);
    }
    return url;
  }

  public static String getRootUrl(String url) {
    if (TextUtils.isEmpty(url)) {
      return null;
    }
    try {
      URL urlObj = new URL(url);
      String host = urlObj.getHost().toLowerCase(); //获取host并转换小写
      String regex = "[^\\.]+(\\.com\\.cn|\\.net\\.cn|\\.org\\.cn|\\.gov\\.cn|\\.com|\\.net|\\.cn|\\.org|\\.cc|\\.me|\\.tel|\\.mobi|\\.asia|\\.biz|\\.info|\\.name|\\.tv|\\.hk|\\.公司|\\.中国|\\.网络)";
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(host);
      if (matcher.find()) {
        return matcher.group();
      }
    } catch (Exception e) {
      AppUtils.handleCaughtException(e);
    }
    return null;
  }

  private static List<String> ignoreUaUrls;

  public static synchronized boolean isIgnoreUAURL(String url) {
    if (TextUtils.isEmpty(url))
      return false;
    if (ignoreUaUrls == null) {
      ignoreUaUrls = new ArrayList<String>();
      ignoreUaUrls.add("pay.vip.com/pay/");
    }
    // These two substring exclusions are checked before any path test, so such URLs return false
    // even when they also contain /pay.
    if (url.contains("taobao.com")) {
      return false;
    }
    if (url.contains("alipay.com")) {
      return false;
    }
    // Each fragment is a substring test anywhere in the URL, so /payment or /orders match as well.
    if (url.contains("/pay"))
      return true;
    if (url.contains("/toPay"))
      return true;
    if (url.contains("/TradeNo="))
      return true;
    if (url.contains("/order"))
      return true;
    if (url.contains("/buy"))
      return true;
    if (url.contains("/orderId="))
      return true;
    if (url.contains("/confirm"))
      return true;
    if (url.contains("/cashier")) {
      return true;
    }
    // The extra list is checked only after all the fixed fragments have failed to match.
    for (String ignoreUrl : ignoreUaUrls) {
      if (url.contains(ignoreUrl))
        return true;
    }
    return false;
  }


  private static List<String> directLoadUrls;

  public static synchronized boolean isDerectLoadUrl(String url) {
    if (TextUtils.isEmpty(url))
      return false;
    if (directLoadUrls == null) {
      directLoadUrls = new ArrayList<String>();
      directLoadUrls.add("so.com");
      directLoadUrls.add("baidu.com");
      directLoadUrls.add("google.com");
      directLoadUrls.add("bing.com");
      directLoadUrls.add("haosou.com");
    }
    // Substring match against the five names, so a URL containing one anywhere, even in its query,
    // returns true.
    for (String str : directLoadUrls) {
      if (url.contains(str)) {
        return true;
      }
    }
    return false;
  }

}
