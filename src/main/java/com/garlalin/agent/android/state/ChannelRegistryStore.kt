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

/**
 * Built-in channel templates offered for registration, one per channel type. Field keys such as
 * "bot_token" repeat across types, so a key alone does not identify the channel. Fields marked
 * isRequired = false may be left blank; all others default to required. Placeholders are hint text
 * only, not default values. The email SMTP port is a text field, so any numeric check happens
 * wherever its value is read.
 */
fun defaultChannelTemplates(): List<AndroidChannelTemplate> = listOf(
    AndroidChannelTemplate(
        type = AndroidChannelType.TELEGRAM,
        defaultName = "Telegram Bot",
        description = "Register a Telegram bot token and optional default chat ID for server-backed polling and replies.",
        fields = listOf(
            SecretFieldSchema("bot_token", "Bot token", SecretFieldType.TOKEN, placeholder = "123456:ABCDEF"),
            SecretFieldSchema("chat_id", "Default chat ID", SecretFieldType.TEXT, isRequired = false, placeholder = "Optional"),
        ),
    ),
    AndroidChannelTemplate(
        type = AndroidChannelType.DISCORD,
        defaultName = "Discord Bot",
        description = "Register a Discord bot token so the agent can send and receive messages via the server bridge.",
        fields = listOf(
            SecretFieldSchema("bot_token", "Bot token", SecretFieldType.TOKEN),
        ),
    ),
    AndroidChannelTemplate(
        type = AndroidChannelType.SLACK,
        defaultName = "Slack Bot",
        description = "Configure Slack bot and app tokens for workspace messaging parity.",
        fields = listOf(
            SecretFieldSchema("bot_token", "Bot token", SecretFieldType.TOKEN, placeholder = "xoxb-..."),
            SecretFieldSchema("app_token", "App token", SecretFieldType.TOKEN, placeholder = "xapp-..."),
        ),
    ),
    AndroidChannelTemplate(
        type = AndroidChannelType.WHATSAPP,
        defaultName = "WhatsApp Business",
        description = "Attach a WhatsApp Business channel through Meta access credentials.",
        fields = listOf(
            SecretFieldSchema("access_token", "Access token", SecretFieldType.TOKEN),
            SecretFieldSchema("phone_number_id", "Phone number ID", SecretFieldType.TEXT),
            SecretFieldSchema("verify_token", "Webhook verify token", SecretFieldType.TOKEN, isRequired = false, placeholder = "Optional"),
        ),
    ),
    AndroidChannelTemplate(
        type = AndroidChannelType.EMAIL,
        defaultName = "Email Inbox",
        description = "Register IMAP/SMTP credentials for email channel parity.",
        fields = listOf(
            SecretFieldSchema("email", "Email address", SecretFieldType.TEXT, placeholder = "user@example.com"),
            SecretFieldSchema("password", "Password", SecretFieldType.PASSWORD),
            SecretFieldSchema("imap_host", "IMAP host", SecretFieldType.TEXT, placeholder = "imap.example.com"),
            SecretFieldSchema("smtp_host", "SMTP host", SecretFieldType.TEXT, placeholder = "smtp.example.com"),
            SecretFieldSchema("smtp_port", "SMTP port", SecretFieldType.TEXT, isRequired = false, placeholder = "587"),
        ),
    ),
)
