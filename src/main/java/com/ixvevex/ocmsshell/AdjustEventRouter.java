/*
 * Maps three fixed event names to build-supplied tokens and passes each supported, configured
 * event to a Sender, writing one log line per outcome through a Logger. Tokens are normalized once
 * in the constructor, so an empty string is the only marker for an unconfigured event. track looks
 * up the token, rejects unknown names, skips empty tokens and otherwise sends. A RuntimeException
 * from the Sender is logged as FAILED and is not rethrown.
 */
package com.ixvevex.ocmsshell;

final class AdjustEventRouter {
    private final String siteId;
    private final String registerToken;
    private final String firstDepositToken;
    private final String depositToken;
    private final Sender sender;
    private final Logger logger;

    AdjustEventRouter(
            String siteId,
            String registerToken,
            String firstDepositToken,
            String depositToken,
            Sender sender,
            Logger logger
    ) {
        this.siteId = siteId;
        // A null token becomes an empty string and surrounding whitespace is trimmed, so a value
        // of only spaces also counts as missing, and the stored tokens are never null.
        this.registerToken = normalized(registerToken);
        this.firstDepositToken = normalized(firstDepositToken);
        this.depositToken = normalized(depositToken);
        this.sender = sender;
        this.logger = logger;
    }

    /**
     * Writes one SKIP line for each event whose token is empty; configured events produce no
     * output.
     */
    void logMissingConfiguration() {
        logMissing("register", registerToken, "this event will not be sent");
        logMissing(
                "first_deposit",
                firstDepositToken,
                "this event will not be sent"
        );
        logMissing("deposit", depositToken, "this event will not be sent");
    }

    void track(String eventName) {
        String token = tokenFor(eventName);
        // Only an unknown name reaches here, because tokenFor returns null only in its fallback
        // branch and the stored tokens are never null.
        if (token == null) {
            logger.write(
                    "REJECTED site=" + siteId
                            + " unsupported_event=" + printable(eventName)
                            + "; no event sent"
            );
            return;
        }
        if (token.length() == 0) {
            logMissing(eventName, token, "no event sent");
            return;
        }
        try {
            // SENT is logged only after send returns normally.
            sender.send(token);
            // The log gets fixed text in place of the token, so the token value is never written.
            logger.write(
                    "SENT site=" + siteId
                            + " event=" + eventName
                            + " token=build-injected"
            );
        } catch (RuntimeException error) {
            // Only the exception's class name is logged, not its message.
            logger.write(
                    "FAILED site=" + siteId
                            + " event=" + eventName
                            + " sdk_error=" + error.getClass().getSimpleName()
            );
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Register" or a null name falls through to null.
     */
    private String tokenFor(String eventName) {
        if ("register".equals(eventName)) {
            return registerToken;
        }
        if ("first_deposit".equals(eventName)) {
            return firstDepositToken;
        }
        if ("deposit".equals(eventName)) {
            return depositToken;
        }
        return null;
    }

    private void logMissing(String eventName, String token, String decision) {
        if (token.length() == 0) {
            logger.write(
                    "SKIP site=" + siteId
                            + " event=" + eventName
                            + " missing_token=" + eventName
                            + "; " + decision
            );
        }
    }

    private static String normalized(String value) {
        return value == null ? "" : value.trim();
    }

    private static String printable(String value) {
        return value == null || value.length() == 0 ? "EMPTY" : value;
    }

    interface Sender {
        void send(String token);
    }

    interface Logger {
        void write(String message);
    }
}
