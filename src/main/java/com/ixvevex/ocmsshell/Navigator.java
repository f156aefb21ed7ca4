package com.ixvevex.ocmsshell;

/** Sends a verified target to its destination. */
final class Navigator {
    private final WebViewDestination destination;

    Navigator(WebViewDestination destination) {
        this.destination = destination;
    }

    void navigate(SignedDomainManifestVerifier.OwnedNavigationTarget target) {
        destination.load(target.url());
    }
}
