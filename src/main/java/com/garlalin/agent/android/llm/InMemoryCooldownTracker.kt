/*
 * Keeps a cooldown expiry time for each provider in a map; entries are removed lazily on lookup or
 * explicitly.
 */
package com.garlalin.agent.android.llm

// 冷却期管理：providerId → 到期时间戳 (ms)

class InMemoryCooldownTracker : CooldownTracker {
    private val cooldowns = mutableMapOf<String, Long>()

    // 检查指定 Provider 是否处于冷却期中；已到期的记录会被清除
    override fun isInCooldown(providerId: String): Boolean {
        val expiresAt = cooldowns[providerId] ?: return false
        return if (System.currentTimeMillis() < expiresAt) {
            true
        } else {
            cooldowns.remove(providerId)
            false
        }
    }

    // 设置冷却期，记录到期时间戳
    override fun setCooldown(providerId: String, durationMs: Long) {
        // Overwrites any earlier expiry. For example, 60000 ms set at time 1000 expires at 61000,
        // and a zero or negative duration is already expired at the next check.
        cooldowns[providerId] = System.currentTimeMillis() + durationMs
    }

    // 清除指定 Provider 的冷却期
    override fun clearCooldown(providerId: String) {
        cooldowns.remove(providerId)
    }
}
