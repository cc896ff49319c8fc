package com.ixdato.client.panel;

import java.util.Collections;
import java.util.List;

/**
 * Brand identity values: proxy-group name, panel verification keys, panel seed origins
 * and bootstrap manifest URLs.
 */
public final class IpcBrand {

    /** Proxy-group name. */
    public static final String GROUP_NAME = "ExampleNet";

    /** Base64 DER SPKI of the panel's P-256 public key (active). */
    public static final String PANEL_PUBKEY_ACTIVE_B64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEnxnVKH6P/dXsFU0zXXNSeaK99VYoNTqGB9QyAWuaLddPjnV9+ngRRAjBymwldB9pKYu/gWGZ+QyNel84TMiW1w==";

    /** Base64 DER SPKI of the panel's P-256 public key (reserve, for key rotation). */
    public static final String PANEL_PUBKEY_RESERVE_B64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAESsA3MNrdLbf0Ugi7SbhDgCG8rleuDAaMUd9RivnVcALVL7FIeLcJcXMeZ2viPsib5GBYnUm15rPv+Y6zUT5btQ==";

    /**
     * Single shared instance; the list getters are instance methods, so callers reach the lists
     * through it.
     */
    public static final IpcBrand INSTANCE = new IpcBrand();

    /** Seed origins for the Web Panel. */
    private static final List<String> PANEL_SEED_ORIGINS =
            Collections.singletonList("https://www.panel.example");

    /** Bootstrap manifest URLs. */
    private static final List<String> BOOTSTRAP_URLS =
            Collections.singletonList("https://oss.cdn.example/examplenet/bs-bootstrap.json");

    /**
     * Private so INSTANCE stays the only instance.
     */
    private IpcBrand() {}

    /**
     * Returns a one-element list from Collections.singletonList; add or remove on it throws
     * UnsupportedOperationException.
     */
    public final List<String> getBOOTSTRAP_URLS() {
        return BOOTSTRAP_URLS;
    }

    public final List<String> getPANEL_SEED_ORIGINS() {
        return PANEL_SEED_ORIGINS;
    }
}
