package com.ixvevex.ocmsshell;

/** Redacts URLs for the log: query keys are kept, their values masked, the fragment dropped. */
final class SafeLog {
    private SafeLog() {}

    static String url(String url) {
        if (url == null) return "null";
        int fragmentStart = url.indexOf('#');
        String beforeFragment = fragmentStart >= 0 ? url.substring(0, fragmentStart) : url;
        int queryStart = beforeFragment.indexOf('?');
        if (queryStart < 0) return beforeFragment;
        StringBuilder out = new StringBuilder(beforeFragment.substring(0, queryStart + 1));
        // The -1 limit keeps trailing empty parameters, so a query ending in & keeps its
        // separator, e.g. a=1& becomes a=***&.
        String[] params = beforeFragment.substring(queryStart + 1).split("&", -1);
        for (int index = 0; index < params.length; index++) {
            if (index > 0) out.append('&');
            int equals = params[index].indexOf('=');
            out.append(equals >= 0 ? params[index].substring(0, equals + 1) + "***" : params[index]);
        }
        return out.toString();
    }
}
