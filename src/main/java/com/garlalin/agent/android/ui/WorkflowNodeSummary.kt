package com.garlalin.agent.android.ui

/**
 * 工作流节点摘要数据
 *
 * 这是画布层使用的轻量级节点模型，只保留渲染和连线所需的信息，不把完整领域节点直接暴露给 UI。
 *
 * @param id 节点 ID；用于连接和删除时定位节点
 * @param type 节点类型；用于决定图标、颜色和节点说明
 * @param label 节点标签；用于在卡片上显示节点的简短文字
 * @param config 节点配置摘要；用于展示关键配置值而不暴露复杂对象
 * @param positionX 节点横向坐标；用于把节点放到画布正确位置
 * @param positionY 节点纵向坐标；用于把节点放到画布正确位置
 * @param nextNodeIds 后继节点列表；用于把当前节点和下游节点连起来
 */
data class WorkflowNodeSummary(
    val id: String,
    val type: String,
    val label: String,
    val config: Map<String, String> = emptyMap(),
    val positionX: Float = 0f,
    val positionY: Float = 0f,
    val nextNodeIds: List<String> = emptyList(),
)
