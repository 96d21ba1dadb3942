package com.zalvitro.androidreader.helpers;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class UrlUtils {

    /**
     * Takes a URL and a set of query param names and removes those query params from the URL
     *
     * @param url - url to remove query params from
     * @param queryParams - set of query param names to remove
     * @return given url with given query params removed
     */
    public static String removeQueryParams(String url, Set<String> queryParams) {
        // Only the text between the first and second "?" is treated as the query; anything after a
        // second "?" is dropped.
        String[] split = url.split("\\?");

        if (split.length > 1) {
            String baseUrl = split[0];
            String[] urlQueryParams = split[1].split("&");
            List<String> newQueryParams = new ArrayList<>(Arrays.asList(urlQueryParams));
            ListIterator<String> it = newQueryParams.listIterator();
            while (it.hasNext()) {
                String queryParam = it.next();
                String[] queryParamSplit = queryParam.split("=");
                // A parameter without "=" is matched by its whole text, e.g. "flag" in
                // "a?flag&b=1".
                String name = queryParamSplit[0];
                if (queryParams.contains(name))
                    it.remove();
            }

            if (!newQueryParams.isEmpty()) {
                String newQueryParamsString = StringUtils.join(newQueryParams, "&");
                return baseUrl + "?" + newQueryParamsString;
            }
            // When every parameter is removed the "?" is dropped too.
            return baseUrl;
        }

        return url;
    }

    public static boolean isOnlineEditionUrl(String urlStr) {
        Uri uri = Uri.parse(urlStr);

        return hasOnlineEditionHost(uri);
    }

    private static boolean hasInAppBrowserParam(Uri uri) {
        return uri.getQuery() != null
                && uri.getQueryParameterNames().contains("yuduBrowser")
                && uri.getQueryParameter("yuduBrowser").equalsIgnoreCase("inapp");
    }

    public static boolean shouldOpenInApp(String urlStr)  {
        Uri uri;
        try {
            // Decodes the whole URL first, so encoded query values are read in decoded form.
            urlStr = UrlDecoder.decode(urlStr);
            uri = Uri.parse(urlStr);
        } catch (UnsupportedOperationException | NullPointerException | IllegalArgumentException e) {
            return false;
        }
        // openMain=true overrides both the http scheme and yuduBrowser=inapp.
        return !hasOpenMainParam(uri)
        && (isHttpUri(uri) || hasInAppBrowserParam(uri));
    }

    public static boolean shouldOpenExternally(String urlStr)  {
        Uri uri = Uri.parse(urlStr);
        Set<String> queryParameterNames;
        try {
            queryParameterNames = uri.getQueryParameterNames();
        } catch (UnsupportedOperationException e) {
            return false;
        }

        if (queryParameterNames.contains("openExternally")) {
            // An explicit openExternally wins over yuduBrowser; any value other than "true" (case
            // ignored) gives false.
            return Boolean.valueOf(uri.getQueryParameter("openExternally"));
        } else {
            return queryParameterNames.contains("yuduBrowser")
                    && uri.getQueryParameter("yuduBrowser").equalsIgnoreCase("system");
        }
    }

    private static boolean hasOnlineEditionHost(Uri uri) {
        String host = uri.getHost();
        String onlineEditionHost = FeatureFlags.getString("onlineEditionHost");
        // With no onlineEditionHost flag set, no URL counts as an online edition.
        return host != null && onlineEditionHost != null
        && host.equalsIgnoreCase(onlineEditionHost);
    }

    private static boolean hasOpenMainParam(Uri uri)  {
        return uri.getQuery() != null
                && uri.getQueryParameterNames().contains("openMain")
                && Boolean.parseBoolean(uri.getQueryParameter("openMain"));
    }

    public static boolean isPdfUrl(String urlStr) {
        String path = Uri.parse(urlStr).getPath();
        if (path == null)
            return false;
        int lastDot = path.lastIndexOf(".");
        // Comparison is case-sensitive, so ".PDF" does not match.
        return lastDot >= 0 && path.substring(lastDot).equals(".pdf");
    }

    public static boolean isInternalUri(Uri uri) {
        // Every non-http(s) URI, such as a file URI, counts as internal.
        return !isHttpUri(uri) || hasOnlineEditionHost(uri);
    }

    public static String replaceQueryParam(String urlStr, String queryParamName,
                                           String queryParamValue) {
        Uri uri = Uri.parse(urlStr);
        Uri.Builder newUriBuilder;
        Set<String> queryParamNames = uri.getQueryParameterNames();
        if (queryParamNames.contains(queryParamName)) {
            // Rebuilds the query in the names' order; for a repeated name only its first value is
            // kept.
            newUriBuilder = uri.buildUpon().clearQuery();
            for (String curQueryParamName : queryParamNames) {
                String newQueryParamValue = curQueryParamName.equals(queryParamName)
                        ? queryParamValue : uri.getQueryParameter(curQueryParamName);
                newUriBuilder.appendQueryParameter(curQueryParamName, newQueryParamValue);
            }
        }
        else {
            newUriBuilder = uri.buildUpon();
            newUriBuilder.appendQueryParameter(queryParamName, queryParamValue);
        }
        return newUriBuilder.build().toString();
    }

    private static boolean isHttpUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    /**
     * Given a URL string that may contain a `view` query parameter, returns the corresponding
     * view index from the given views map. If the given URL does not contain a `view` query
     * parameter or if there is no corresponding view index in the given views map, the given
     * default view is used to lookup the view index from the given views map.
     *
     * @param transformedUrl - URL string possibly containing `view` query parameter
     * @param defaultView - default view
     * @param views - view names mapped to their indices
     * @return view index
     */
    public static int resolveViewIndex(String transformedUrl, String defaultView,
                                       BidiMap<String, Integer> views) {
        String viewStr = Uri.parse(transformedUrl).getQueryParameter("view");
        // Assumes defaultView is in views; otherwise get returns null and unboxing to int throws.
        if (viewStr == null || !views.containsKey(viewStr))
            return views.get(defaultView);
        else
            return views.get(viewStr);
    }

    public static String getQueryParam(String urlStr, String queryParamName) {
        Uri uri = Uri.parse(urlStr);
        return uri.getQueryParameter(queryParamName);
    }

    public static String withCacheBuster(String urlStr) {
        String cacheBusterName = "encCacheRand";
        // A fresh 11-character value per call, replacing any earlier encCacheRand.
        String cacheBusterValue = RandomStringUtils.randomAlphanumeric(11);
        return replaceQueryParam(urlStr, cacheBusterName, cacheBusterValue);
    }
}
