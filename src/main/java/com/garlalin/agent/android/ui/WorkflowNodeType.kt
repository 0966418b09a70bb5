/*
 * Maps each workflow node type key to its label resource, icon, accent colour and one-letter
 * fallback, and resolves a key string back to its entry. Callers use fromKey to get from a stored
 * key to the display values, and must handle a null result for unknown keys.
 */
package com.garlalin.agent.android.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.ForkRight
import androidx.compose.material.icons.rounded.Http
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Transform
import androidx.compose.material.icons.rounded.TrendingFlat
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.garlalin.agent.android.R

/**
 * 工作流节点类型
 *
 * 这是节点工具栏和节点卡片共享的轻量配置表，用来统一节点 key、标签、图标、颜色和兜底字母。
 *
 * @param key 后端节点类型 key；用于和工作流配置对齐
 * @param labelRes 节点标题字符串资源；用于本地化显示
 * @param icon 节点图标；用于工具栏和卡片头部
 * @param color 节点强调色
 * @param letter 默认首字母兜底；用于占位显示
 */
enum class WorkflowNodeType(
    val key: String,
    @StringRes val labelRes: Int,
    val icon: ImageVector,
    val color: Color,
    val letter: String,
) {
    /**
     * Letters and colours are not unique: TRIGGER and TRANSFORM both use "T", LLM and LOOP both
     * use "L", and CONDITION and LLM share a colour, so only key identifies a type.
     */
    TRIGGER("trigger", R.string.node_trigger, Icons.Rounded.TrendingFlat, Color(0xFFF97316), "T"),
    ACTION("action", R.string.node_action, Icons.Rounded.PlayArrow, Color(0xFF2563EB), "A"),
    CONDITION("condition", R.string.node_condition, Icons.Rounded.ForkRight, Color(0xFF06B6D4), "C"),
    DELAY("delay", R.string.node_delay, Icons.Rounded.Timer, Color(0xFF6B7280), "D"),
    TRANSFORM("transform", R.string.node_transform, Icons.Rounded.Transform, Color(0xFFA855F7), "T"),
    LLM("llm", R.string.node_llm, Icons.Rounded.Psychology, Color(0xFF06B6D4), "L"),
    HTTP("http", R.string.node_http, Icons.Rounded.Http, Color(0xFF2563EB), "H"),
    SCRIPT("script", R.string.node_script, Icons.Rounded.Code, Color(0xFFF97316), "S"),
    LOOP("loop", R.string.node_loop, Icons.Rounded.Repeat, Color(0xFFA855F7), "L"),
    PARALLEL("parallel", R.string.node_parallel, Icons.Rounded.Sync, Color(0xFFEC4899), "P"),
    NOTIFY("notify", R.string.node_notify, Icons.Rounded.Notifications, Color(0xFFEAB308), "N"),
    END("end", R.string.node_end, Icons.Rounded.Stop, Color(0xFF6B7280), "E");

    companion object {
        /**
         * Only the argument is lowercased, so matching works because every declared key is already
         * lowercase: "HTTP" becomes "http" and returns HTTP, while "webhook" returns null.
         */
        fun fromKey(key: String): WorkflowNodeType? {
            // Keys are unique, so the declaration order of entries never changes which match
            // firstOrNull returns.
            return entries.firstOrNull { it.key == key.lowercase() }
        }
    }
}
