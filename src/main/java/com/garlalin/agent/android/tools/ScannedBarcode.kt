/*
 * Holds a barcode's format name and its decoded payload text.
 */
package com.garlalin.agent.android.tools

data class ScannedBarcode(
  val format: String,
  val payload: String,
)
