package com.ixvevex.ocmsshell;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

final class UrlPolicy {

    private UrlPolicy() {}

    /** scheme://host[:port] in standard form, or null for null/invalid URLs. */
    static String originOf(String url) {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return null;
            }
            // An unknown scheme yields -1 for both sides, so no port is appended unless one is
            // explicit.
            int port = uri.getPort() >= 0 ? uri.getPort() : defaultPort(uri.getScheme());
            return uri.getScheme().toLowerCase() + "://"
                    + uri.getHost().toLowerCase()
                    + (port == defaultPort(uri.getScheme()) ? "" : ":" + port);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** True when origin equals the origin of url. */
    static boolean sameOrigin(String origin, String url) {
        String urlOrigin = originOf(url);
        // origin is compared as given, so it must already be in originOf's lowercase,
        // default-port-free form. A null origin, or a url with no origin, gives false.
        return origin != null && origin.equals(urlOrigin);
    }

    /**
     * Cleartext http is allowed only for a target whose host equals the start URL's host
     * or stands in a subdomain relationship with it (ignoring a leading "www.").
     */
    static boolean isOwnedCleartext(String ownStartUrl, String targetUrl) {
        try {
            URI own = new URI(ownStartUrl);
            URI target = new URI(targetUrl);
            return "http".equalsIgnoreCase(target.getScheme())
                    && sameOwnedHost(own.getHost(), target.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean allowThirdPartyCookies(String ownStartUrl, String targetUrl) {
        try {
            URI own = new URI(ownStartUrl);
            URI target = new URI(targetUrl);
            String scheme = target.getScheme();
            // Cookies are allowed only for an http or https target with a host that is not owned
            // by the start URL's host.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && target.getHost() != null
                    && !sameOwnedHost(own.getHost(), target.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Appends the pid only when currentUrl is on the given origin. */
    static String maybeAppendPid(String ownStartUrl, String currentUrl, String pid) {
        return sameOrigin(ownStartUrl, currentUrl) ? appendPid(currentUrl, pid) : currentUrl;
    }

    /**
     * Drops any existing pid parameter (decoded key, case-insensitive) and appends the
     * percent-encoded pid, keeping the other parameters and the fragment as they are.
     */
    static String appendPid(String url, String pid) {
        if (pid == null || pid.length() == 0) {
            return url;
        }
        try {
            // The fragment is split off first, because a '?' or '&' inside it must not be treated
            // as part of the query.
            int fragmentStart = url.indexOf('#');
            String fragment = fragmentStart >= 0 ? url.substring(fragmentStart) : "";
            String beforeFragment = fragmentStart >= 0 ? url.substring(0, fragmentStart) : url;
            int queryStart = beforeFragment.indexOf('?');
            String path = queryStart >= 0 ? beforeFragment.substring(0, queryStart) : beforeFragment;
            String query = queryStart >= 0 ? beforeFragment.substring(queryStart + 1) : "";

            StringBuilder preserved = new StringBuilder();
            if (query.length() > 0) {
                // The -1 limit keeps trailing empty segments, which the length check below then
                // drops along with those from "&&".
                String[] params = query.split("&", -1);
                for (int i = 0; i < params.length; i++) {
                    String param = params[i];
                    int equals = param.indexOf('=');
                    // The key is decoded before comparing, so "PID" or a percent-encoded "pid" is
                    // removed too. For example, "?a=1&PID=x#f" with pid "a b" gives
                    // "?a=1&pid=a%20b#f".
                    String key = percentDecode(equals >= 0 ? param.substring(0, equals) : param);
                    if (!"pid".equalsIgnoreCase(key) && param.length() > 0) {
                        if (preserved.length() > 0) {
                            preserved.append('&');
                        }
                        preserved.append(param);
                    }
                }
            }
            if (preserved.length() > 0) {
                preserved.append('&');
            }
            preserved.append("pid")
                    .append('=')
                    .append(URLEncoder.encode(pid, "UTF-8").replace("+", "%20"));
            return path + "?" + preserved + fragment;
        } catch (Exception ignored) {
            return url;
        }
    }

    private static String percentDecode(String value) {
        try {
            // Keep a literal '+' instead of decoding it as a space.
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    private static int defaultPort(String scheme) {
        return "https".equalsIgnoreCase(scheme) ? 443 : "http".equalsIgnoreCase(scheme) ? 80 : -1;
    }

    /**
     * Equal www-stripped hosts or a label-boundary subdomain relationship.
     * The leading dot in the suffix check keeps e.g. ``evilexample.example`` from
     * counting as owned for ``example.example``.
     */
    private static boolean sameOwnedHost(String configuredHost, String candidateHost) {
        if (configuredHost == null || candidateHost == null) {
            return false;
        }
        String configured = configuredHost.toLowerCase();
        String candidate = candidateHost.toLowerCase();
        if (configured.startsWith("www.")) {
            configured = configured.substring(4);
        }
        if (candidate.startsWith("www.")) {
            candidate = candidate.substring(4);
        }
        // The subdomain match runs in both directions, so a parent of the configured host also
        // counts as owned.
        return configured.equals(candidate)
                || configured.endsWith("." + candidate)
                || candidate.endsWith("." + configured);
    }
}
