package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

/**
 * 自动审批条件。
 */
@Serializable
sealed class AutoApproveCondition {
    /** 永远自动放行 */
    @Serializable
    data object Always : AutoApproveCondition()

    /** 剩余的自动通过次数 */
    @Serializable
    data class Count(val remaining: Int) : AutoApproveCondition()

    /** 在某个时间戳之前自动通过 */
    @Serializable
    data class UntilDate(val untilMs: Long) : AutoApproveCondition()

    /** 按请求参数摘要匹配 */
    @Serializable
    data class SameArguments(val hash: String) : AutoApproveCondition()
}
