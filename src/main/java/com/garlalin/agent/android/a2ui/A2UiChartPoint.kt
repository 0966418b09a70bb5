package com.garlalin.agent.android.a2ui

/**
 * A single data point for the chart component.
 */
data class A2UiChartPoint(
  val label: String,
  val value: Double,
  val color: String? = null,
)
