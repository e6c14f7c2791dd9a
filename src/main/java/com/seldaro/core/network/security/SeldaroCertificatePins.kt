package com.seldaro.core.network.security

/**
 * `pin-sha256` values (base64 SPKI SHA-256) for the root and intermediate CA certificates that the SDK's
 * endpoints chain to.
 *
 * Pinning the issuing CA / intermediate (not the leaf) lets certificates rotate on the leaf without an app
 * update, provided the *issuer* stays constant. Issuing intermediates can change, so refresh these sets
 * when the endpoints' certificate chains change.
 */
public object SeldaroCertificatePins {

    /** ISRG Root X1 (Let's Encrypt RSA root). */
    public const val ISRG_ROOT_X1: String = "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M="

    /** ISRG Root X2 (Let's Encrypt ECDSA root). */
    public const val ISRG_ROOT_X2: String = "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI="

    /** ISRG Root YR (Let's Encrypt). */
    public const val ISRG_ROOT_YR: String = "fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88="

    /** ISRG Root YE (Let's Encrypt). */
    public const val ISRG_ROOT_YE: String = "sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w="

    /** Let's Encrypt YE1 ECDSA intermediate. */
    public const val LE_YE1: String = "brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4="

    /** GlobalSign ECC Root CA - R4. */
    public const val GLOBALSIGN_ECC_ROOT_R4: String = "CLOmM1/OXvSPjw5UOYbAf9GKOxImEp9hhku9W90fHMk="

    /** GTS Root R1 (Google Trust Services). */
    public const val GTS_ROOT_R1: String = "hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc="

    /** GTS Root R2. */
    public const val GTS_ROOT_R2: String = "Vfd95BwDeSQo+NUYxVEEIlvkOlWY2SalKK1lPhzOx78="

    /** GTS Root R3. */
    public const val GTS_ROOT_R3: String = "QXnt2YHvdHR3tJYmQIr0Paosp6t/nggsEGD4QJZ3Q0g="

    /** GTS Root R4. */
    public const val GTS_ROOT_R4: String = "mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c="

    /** GTS WE1 (Google Trust Services ECC intermediate). */
    public const val GTS_WE1: String = "kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4="

    /** GTS WR1 (Google Trust Services RSA intermediate). */
    public const val GTS_WR1: String = "yDu9og255NN5GEf+Bwa9rTrqFQ0EydZ0r1FCh9TdAW4="

    /** SSL.com TLS ECC root 2022. */
    public const val SSLCOM_TLS_ECC_ROOT_2022: String = "G/ANXI8TwJTdF+AFBM8IiIUPEv0Gf6H5LA/b9guG4yE="

    /** SSL.com TLS RSA root 2022. */
    public const val SSLCOM_TLS_RSA_ROOT_2022: String = "K89VOmb1cJAN3TK6bf4ezAbJGC1mLcG2Dh97dnwr3VQ="

    /** SSL.com TLS Transit ECC CA R2. */
    public const val SSLCOM_TLS_TRANSIT_ECC_R2: String = "OXyj9ngbqO9cjLeO/+t9Ggl2EP4JTnVWHq4LEwhFM9w="

    /** SSL.com TLS Transit RSA CA R2. */
    public const val SSLCOM_TLS_TRANSIT_RSA_R2: String = "vn0e1DEpYDnOWeNSH0IkuvrS8iIAE7x5aB7EolDUxS0="

    /** Sectigo Public Server Root E46. */
    public const val SECTIGO_PUBLIC_SERVER_ROOT_E46: String = "sLVjNUaFYfW7n6EtgBeEpjOlcnBdNPMrZDRF36iwBdE="

    /** Sectigo Public Server Root R46. */
    public const val SECTIGO_PUBLIC_SERVER_ROOT_R46: String = "Douxi77vs4G+Ib/BogbTFymEYq0QSFXwSgVCaZcI09Q="

    /** USERTRUST ECC Root CA. */
    public const val USERTRUST_ECC_ROOT: String = "ICGRfpgmOUXIWcQ/HXPLQTkFPEFPoDyjvH7ohhQpjzs="

    /** USERTRUST RSA Root CA. */
    public const val USERTRUST_RSA_ROOT: String = "x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4="

    /** The Let's Encrypt (ISRG) chain — roots + intermediate. */
    public val LETS_ENCRYPT: List<String> =
        listOf(ISRG_ROOT_X1, ISRG_ROOT_X2, ISRG_ROOT_YE, ISRG_ROOT_YR, LE_YE1)

    /** The Google Trust Services roots and intermediates. */
    public val GOOGLE_TRUST_SERVICES: List<String> =
        listOf(
            GTS_ROOT_R1,
            GTS_ROOT_R2,
            GTS_ROOT_R3,
            GTS_ROOT_R4,
            GLOBALSIGN_ECC_ROOT_R4,
            GTS_WE1,
            GTS_WR1,
        )

    /** SSL.com roots/intermediates. */
    public val SSL_COM: List<String> =
        listOf(
            SSLCOM_TLS_ECC_ROOT_2022,
            SSLCOM_TLS_RSA_ROOT_2022,
            SSLCOM_TLS_TRANSIT_ECC_R2,
            SSLCOM_TLS_TRANSIT_RSA_R2,
        )

    /** Sectigo and USERTrust roots. */
    public val SECTIGO: List<String> =
        listOf(
            SECTIGO_PUBLIC_SERVER_ROOT_E46,
            SECTIGO_PUBLIC_SERVER_ROOT_R46,
            USERTRUST_ECC_ROOT,
            USERTRUST_RSA_ROOT,
        )

    /**
     * Combined pin set for Cloudflare-fronted endpoints — the Let's Encrypt, Google Trust Services,
     * SSL.com and Sectigo sets above.
     */
    public val CLOUDFLARE_EDGE: List<String> =
        LETS_ENCRYPT + GOOGLE_TRUST_SERVICES + SSL_COM + SECTIGO
}
