/*
 * Names the three kinds of community store entry, held in CommunityStoreItem.type.
 */
package com.garlalin.agent.android.ui.store

/**
 * 社区商店项目类型
 */
enum class CommunityItemType {
    TOOLS, SKILLS, MCP_SERVERS
}
