/*
 * Unchecked barcode error; handlers catching IllegalStateException also catch it.
 */
package com.garlalin.agent.android.tools

class BarcodeServiceException(message: String) : IllegalStateException(message)
