/*
 * Immutable settings for the basic module: DAU mode, the DNS switch and the RSA key handed to the
 * TUP client. Builder collects them, buildGameConfig() is a fixed preset, and build() fills in the
 * built-in key when none was set, so rsaPublicKey is never null.
 */
package com.teltatra.basic;

import com.teltatra.core.utils.ByteUtils;
import com.teltatra.tup.TUPRSAPublicKey;

public final class BasicConfig {
    public final static int DAU_MODE_NORMAL = 0;
    public final static int DAU_MODE_FREE = 1;
    private static final String GAME_RSA_PUBLIC_KEY =
            "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANvW57jPZjjcRsMNDcfR7HWxLoUqLTvEONejnUv9t9GChWjQh8tpjD8Z3honCiZgD3FthHiwPtT2bKDBIIGfQMsCAwEAAQ";
    private static final String GAME_RSA_PRIVATE_KEY_HEX =
            "YOUR_KEY_HEX";
    /**
     * Key size in bits passed to TUPRSAPublicKey with the built-in key strings.
     */
    private static final int GAME_RSA_ALGORITHM = 1024;

    /**
     * Package-private so that BasicManager reads these fields directly.
     */
    final int dauMode;
    final boolean disableDns;
    final TUPRSAPublicKey rsaPublicKey;

    BasicConfig(Builder builder) {
         dauMode = builder.dauMode;
         disableDns = builder.disableDns;
         rsaPublicKey = builder.rsaPublicKey;
    }

    public static BasicConfig buildGameConfig() {
        // Uses the same key material as build()'s default, so its result equals new
        // Builder().build().
        return new BasicConfig.Builder().setDauMode(BasicConfig.DAU_MODE_NORMAL)
                .setDisableDns(false)   //  打开DNS服务
                .setRsaPublicKey(new TUPRSAPublicKey(
                        GAME_RSA_PUBLIC_KEY,
                        ByteUtils.hexStringToByte(GAME_RSA_PRIVATE_KEY_HEX),
                        GAME_RSA_ALGORITHM)).build();
    }

    public static final class Builder {
        /**
         * Defaults are normal DAU mode and DNS enabled.
         */
        private int dauMode = DAU_MODE_NORMAL;
        private boolean disableDns = false;
        private TUPRSAPublicKey rsaPublicKey = null;

        public Builder setDauMode(int dauMode) {
            this.dauMode = dauMode;
            return this;
        }

        public Builder setRsaPublicKey(TUPRSAPublicKey rsaPublicKey) {
            this.rsaPublicKey = rsaPublicKey;
            return this;
        }

        public Builder setDisableDns(boolean disableDns) {
            this.disableDns = disableDns;
            return this;
        }

        public BasicConfig build() {
            // Fills in the built-in key only when setRsaPublicKey was never called or was given
            // null.
            if (rsaPublicKey == null) {
                rsaPublicKey = new TUPRSAPublicKey(
                        GAME_RSA_PUBLIC_KEY,
                        ByteUtils.hexStringToByte(GAME_RSA_PRIVATE_KEY_HEX),
                        GAME_RSA_ALGORITHM);
            }

            return new BasicConfig(this);
        }
    }
}
