/*
 * Bundles mesh and device identifiers, the local device's name and type, a key string and a JSON
 * cliConfig object.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.json.JsonObject

data class MeshCliDeployConfig(
    val meshId: String,
    val cliDeviceId: String,
    val localDeviceId: String,
    val localDeviceName: String,
    val localDeviceType: MeshDeviceType,
    val symmetricKeyBase64: String,
    val cliConfig: JsonObject,
)
