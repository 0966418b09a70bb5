/*
 * Request states; waitForApproval treats every state except PENDING as final.
 */
package com.garlalin.agent.android.runtime

enum class ApprovalStatus { PENDING, APPROVED, DENIED, EXPIRED }
