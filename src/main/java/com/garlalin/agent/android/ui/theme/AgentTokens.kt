/*
 * Holds the app's shared design values as one object of ARGB colors and dp sizes that Compose code
 * reads directly. Some names are aliases of others, so components can pick a name by use while
 * sharing one raw value.
 */
package com.garlalin.agent.android.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Garlalin Agent 设计 Token。
 *
 * 统一管理色彩、圆角和间距。
 * 本文件定义语义化 token，确保每个组件使用统一的原始值。
 */
object AgentTokens {

    // ── 渐变色 ────────────────────────────────────────────────

    /** 品牌渐变（蓝 → 青） */
    val accentStart = Color(0xFF2563EB)
    /**
     * Same value as neonAccent and toolAi, so the gradient ends on the highlight color.
     */
    val accentEnd = Color(0xFF06B6D4)
    /** 按钮专用渐变 */
    val accentButtonStart = Color(0xFF2563EB)
    /**
     * Button gradient holds the same pair as the brand gradient, but as separate values that can
     * be changed independently.
     */
    val accentButtonEnd = Color(0xFF06B6D4)

    // ── 表面色 ────────────────────────────────────────────────

    /** 面板/卡片背景（突出于页面背景层） */
    val surfaceElevated = Color(0xFF1C1C1E)
    /** 聊天区域主背景（黑色） */
    val surfaceChat = Color(0xFF000000)
    /** 卡片/消息气泡背景 */
    val surfaceCard = Color(0xFF2C2C2E)
    /** AI 消息气泡背景 */
    val surfaceBubbleAssistant = Color(0xFF1C1C1E)
    /** 输入框背景 */
    val surfaceInput = Color(0xFF1C1C1E)
    /** 细微边框线 */
    val borderSubtle = Color(0x30FFFFFF)

    /** 高亮/强调色 */
    val neonAccent = Color(0xFF06B6D4)

    // ── 工具分类色 ────────────────────────────────────────────

    val toolWeb = Color(0xFF3B82F6)
    val toolCommunication = Color(0xFF22C55E)
    val toolPim = Color(0xFFF97316)
    val toolFiles = Color(0xFFA855F7)
    val toolMedia = Color(0xFFEC4899)
    val toolAi = Color(0xFF06B6D4)
    val toolSystem = Color(0xFF6B7280)
    val toolAgent = Color(0xFFEAB308)

    /** 语义别名（按使用场景命名） */
    val toolSearch = toolWeb
    /**
     * Each alias reads its base value when the object initializes, so editing toolWeb's literal
     * also changes toolSearch.
     */
    val toolComm = toolCommunication
    val toolScheduling = toolPim
    val toolCustom = toolAi

    // ── 圆角 ─────────────────────────────────────────────────

    val radiusXs = 4.dp
    val radiusSm = 8.dp
    val radiusMd = 12.dp
    val radiusLg = 16.dp
    val radiusXl = 20.dp
    val radiusBubble = 18.dp
    /**
     * radiusCard equals radiusLg, and radiusBubble at 18.dp sits between radiusLg and radiusXl.
     */
    val radiusCard = 16.dp

    // ── 间距 ─────────────────────────────────────────────────

    val spaceXs = 4.dp
    /**
     * Steps grow by 4.dp up to spaceLg, then by 8.dp.
     */
    val spaceSm = 8.dp
    val spaceMd = 12.dp
    val spaceLg = 16.dp
    val spaceXl = 24.dp
    val spaceXxl = 32.dp
}
