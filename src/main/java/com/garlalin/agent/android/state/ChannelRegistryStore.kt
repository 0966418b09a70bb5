package com.garlalin.agent.android.state

/**
 * Registry of channel configs keyed by channel id.
 */
interface ChannelRegistryStore {
    fun snapshot(): ChannelRegistrySnapshot
    fun listConfigs(): List<AndroidChannelConfig>
    fun getConfig(channelId: String): AndroidChannelConfig?
    fun upsertConfig(config: AndroidChannelConfig)
    /**
     * Returns whether a config with that id was present.
     */
    fun removeConfig(channelId: String): Boolean
}
