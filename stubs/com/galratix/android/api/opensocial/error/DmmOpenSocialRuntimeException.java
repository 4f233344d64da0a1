// Stand-in for the platform API's runtime error.
package com.galratix.android.api.opensocial.error;

public class DmmOpenSocialRuntimeException extends RuntimeException {

    public enum Kind {
        Uninitialized,
        Interrupted
    }

    private final Kind kind;

    public DmmOpenSocialRuntimeException(final Kind kind) {
        super(kind.name());
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }
}
