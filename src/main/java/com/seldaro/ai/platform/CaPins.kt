package com.seldaro.ai.platform

/**
 * SHA-256 SubjectPublicKeyInfo pins for the CA certificates that back the
 * hosts in [pinnedHosts].
 *
 * Format: BASE64(SHA-256(DER SubjectPublicKeyInfo)). To extract:
 *   echo | openssl s_client -connect <host>:443 -showcerts \
 *     | openssl x509 -noout -pubkey \
 *     | openssl pkey -pubin -outform DER \
 *     | shasum -a 256 \
 *     | awk '{print $1}' | xxd -r -p | base64
 */
internal object CaPins {
    // Amazon Root CA 1
    const val AMAZON_ROOT_CA_1 = "++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="

    // Amazon Root CA 2
    const val AMAZON_ROOT_CA_2 = "f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE="

    // Amazon Root CA 3
    const val AMAZON_ROOT_CA_3 = "NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k="

    // Amazon Root CA 4
    const val AMAZON_ROOT_CA_4 = "9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U="

    // Amazon RSA 2048 M01 intermediate
    const val AMAZON_RSA_2048_M01 = "DxH4tt40L+eduF6szpY6TONlxhZhBd+pJ9wbHlQ2fuw="

    // ── Let's Encrypt intermediate ──────────
    const val LE_YE1 = "brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4="

    // ── ISRG roots ──
    const val ISRG_ROOT_X1 = "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M="
    /**
     * Each value is BASE64 of a 32-byte SHA-256 hash. That gives 44 characters: 11 groups of 4,
     * with one '=' pad. The values carry no "sha256/" prefix.
     */
    const val ISRG_ROOT_X2 = "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI="
    const val ISRG_ROOT_YR = "fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88="
    /**
     * None of these start with PIN_PLACEHOLDER_, so normalizePinsByHost keeps every one.
     */
    const val ISRG_ROOT_YE = "sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w="

    // ── Google Trust Services intermediates ───────────────────
    const val GTS_WR2 = "YPtHaftLw6/0vnc2BnNKGF54xiCA28WFcccjkA4ypCM="
    /**
     * WE2/WR2 are pinned only for generativelanguage.googleapis.com. WE1/WR1 are shared by several
     * hosts.
     */
    const val GTS_WE2 = "vh78KSg1Ry4NaqGDV10w/cTb9VH3BQUZoCWNa93W/EY="

    // ── USERTrust roots
    const val USERTRUST_RSA_ROOT = "x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4="
    /**
     * These two are listed in SECTIGO_ROOTS, not in a list of their own.
     */
    const val USERTRUST_ECC_ROOT = "ICGRfpgmOUXIWcQ/HXPLQTkFPEFPoDyjvH7ohhQpjzs="

    // ── Google Trust Services roots and intermediates
    const val GTS_ROOT_R4 = "mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c="
    const val GTS_ROOT_R1 = "hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc="
    const val GTS_ROOT_R3 = "QXnt2YHvdHR3tJYmQIr0Paosp6t/nggsEGD4QJZ3Q0g="
    const val GTS_ROOT_R2 = "Vfd95BwDeSQo+NUYxVEEIlvkOlWY2SalKK1lPhzOx78="
    const val GTS_WR1 = "yDu9og255NN5GEf+Bwa9rTrqFQ0EydZ0r1FCh9TdAW4="
    const val GTS_WE1 = "kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4="
    /**
     * This is grouped with the GTS roots because GOOGLE_TRUST_SERVICES_ROOTS includes it.
     */
    const val GLOBALSIGN_ECC_ROOT_R4 = "CLOmM1/OXvSPjw5UOYbAf9GKOxImEp9hhku9W90fHMk="

    // ── SSL.com TLS roots
    const val SSLCOM_TLS_TRANSIT_RSA_R2 = "vn0e1DEpYDnOWeNSH0IkuvrS8iIAE7x5aB7EolDUxS0="
    /**
     * Changing any constant here changes the pins of every host whose list includes it, through
     * CLOUDFLARE_EDGE_ROOTS.
     */
    const val SSLCOM_TLS_TRANSIT_ECC_R2 = "OXyj9ngbqO9cjLeO/+t9Ggl2EP4JTnVWHq4LEwhFM9w="
    const val SSLCOM_TLS_RSA_ROOT_2022 = "K89VOmb1cJAN3TK6bf4ezAbJGC1mLcG2Dh97dnwr3VQ="
    const val SSLCOM_TLS_ECC_ROOT_2022 = "G/ANXI8TwJTdF+AFBM8IiIUPEv0Gf6H5LA/b9guG4yE="

    // ── Sectigo public server roots
    const val SECTIGO_PUBLIC_SERVER_ROOT_E46 = "sLVjNUaFYfW7n6EtgBeEpjOlcnBdNPMrZDRF36iwBdE="
    const val SECTIGO_PUBLIC_SERVER_ROOT_R46 = "Douxi77vs4G+Ib/BogbTFymEYq0QSFXwSgVCaZcI09Q="

    // ── Starfield Services root
    const val STARFIELD_SERVICES_ROOT_G2 = "KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I="
}
