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
    val AccentStart = Color(0xFF2563EB)
    /**
     * Button gradient uses the same values as the brand gradient but is kept separate, so changing
     * one does not change the other.
     */
    val AccentEnd = Color(0xFF06B6D4)
    /** 按钮专用渐变 */
    val AccentButtonStart = Color(0xFF2563EB)
    val AccentButtonEnd = Color(0xFF06B6D4)

    // ── 表面色 ────────────────────────────────────────────────

    /** 面板/卡片背景（突出于页面背景层） */
    val SurfaceElevated = Color(0xFF1C1C1E)
    /** 聊天区域主背景（黑色） */
    val SurfaceChat = Color(0xFF000000)
    /** 卡片/消息气泡背景 */
    val SurfaceCard = Color(0xFF2C2C2E)
    /** AI 消息气泡背景 */
    val SurfaceBubbleAssistant = Color(0xFF1C1C1E)
    /** 输入框背景 */
    val SurfaceInput = Color(0xFF1C1C1E)
    /** 细微边框线 */
    val BorderSubtle = Color(0x30FFFFFF)

    /** 高亮/强调色 */
    val NeonAccent = Color(0xFF06B6D4)

    // ── 工具分类色 ────────────────────────────────────────────

    val ToolWeb = Color(0xFF3B82F6)
    val ToolCommunication = Color(0xFF22C55E)
    val ToolPim = Color(0xFFF97316)
    val ToolFiles = Color(0xFFA855F7)
    val ToolMedia = Color(0xFFEC4899)
    val ToolAi = Color(0xFF06B6D4)
    val ToolSystem = Color(0xFF6B7280)
    val ToolAgent = Color(0xFFEAB308)

    /** 语义别名（按使用场景命名） */
    val ToolSearch = ToolWeb
    val ToolComm = ToolCommunication
    val ToolScheduling = ToolPim
    val ToolCustom = ToolAi

    // ── 圆角 ─────────────────────────────────────────────────

    val RadiusXs = 4.dp
    val RadiusSm = 8.dp
    val RadiusMd = 12.dp
    val RadiusLg = 16.dp
    val RadiusXl = 20.dp
    val RadiusBubble = 18.dp
    /**
     * Card radius has the same value as RadiusLg but can be tuned on its own.
     */
    val RadiusCard = 16.dp

    // ── 间距 ─────────────────────────────────────────────────

    val SpaceXs = 4.dp
    val SpaceSm = 8.dp
    val SpaceMd = 12.dp
    val SpaceLg = 16.dp
    val SpaceXl = 24.dp
    val SpaceXxl = 32.dp
}
