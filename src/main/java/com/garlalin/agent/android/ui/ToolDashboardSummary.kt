package com.garlalin.agent.android.ui

/**
 * 工具仪表盘摘要
 *
 * 这是工具详情页头部的极简数据容器，把工具总数、激活数和自定义工具数统一在同一快照里。
 *
 * @param totalCount 工具总数；用于描述注册表里的全部工具数量
 * @param activeCount 激活工具数；用于统计已经能直接执行的工具数量
 * @param customCount 自定义工具数
 * @param customToolNames 自定义工具名称列表；用于在详情页中枚举这些工具
 * @param toolItems 工具明细项；用于渲染每个工具卡片的完整信息
 */
data class ToolDashboardSummary(
    val totalCount: Int = 0,
    val activeCount: Int = 0,
    val customCount: Int = 0,
    val customToolNames: List<String> = emptyList(),
    val toolItems: List<ToolManagementItem> = emptyList(),
)
