/*
 * Names each secret field kind with a lowercase wire string.
 */
package com.garlalin.agent.android.state

enum class SecretFieldType(val wireName: String) {
    TOKEN("token"),
    API_KEY("api_key"),
    PASSWORD("password"),
    URL("url"),
    TEXT("text");

    companion object {
        /**
         * Case-sensitive match; null or unknown values such as "Token" fall back to TOKEN.
         */
        fun fromWireName(value: String?): SecretFieldType {
            return entries.firstOrNull { it.wireName == value } ?: TOKEN
        }
    }
}
