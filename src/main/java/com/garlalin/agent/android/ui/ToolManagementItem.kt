package com.garlalin.agent.android.ui

import com.garlalin.agent.android.tools.ToolCategory

/**
 * 工具管理条目
 *
 * 这是工具详情页中单个工具卡片的极简数据模型，用来统一描述“它是什么、属于什么域、当前是否已被 Agent 启用”。
 * isCore 字段用来在详情页里标记“核心工具”，便于和自定义工具区分。
 *
 * @param name 工具名称；用于卡片标题和排序
 * @param description 工具描述；用于给开发者解释工具用途
 * @param category 工具分类；用于把工具按域编组
 * @param isActive 是否已启用；用于决定开关和状态点的亮灭
 * @param isCore 是否核心工具；用于在详情页里突出平台内置能力
 */
data class ToolManagementItem(
    val name: String,
    val description: String,
    val category: ToolCategory,
    val isActive: Boolean,
    val isCore: Boolean,
)
