package com.garlalin.agent.android.tools

/**
 * Supported barcode formats, each with its wire name and display name.
 */
enum class BarcodeKind(val wireName: String, val displayName: String) {
    CODE128("code128", "Code 128"),
    QR("qr", "QR"),
    AZTEC("aztec", "Aztec"),
    PDF417("pdf417", "PDF417"),
    EAN13("ean13", "EAN-13");

    companion object {
        fun fromWireName(value: String): BarcodeKind? {
            // Matching ignores case, so "QR" and "qr" both resolve; unknown names give null.
            return entries.firstOrNull { it.wireName.equals(value, ignoreCase = true) }
        }
    }
}
