package com.ixvevex.ocmsshell;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Bridge paths the page may send that need no native work, matched as whole paths. */
final class NativeBridgePolicy {
    private static final Set<String> NO_OP_PATHS = new HashSet<String>(Arrays.asList(
            "app/ready", "app/v2/ready", "webview/ready", "webview/v2/ready"));

    private NativeBridgePolicy() {}

    static boolean isNoOpPath(String lowercasePath) {
        return NO_OP_PATHS.contains(lowercasePath);
    }
}
