/*
 * Holds one review's author, integer rating, comment and optional date.
 */
package com.garlalin.agent.android.ui.store

data class StoreReview(val author: String, val rating: Int, val comment: String, val date: String = "")
