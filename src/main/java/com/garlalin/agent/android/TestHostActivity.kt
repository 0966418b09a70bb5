/*
 * Bare ComponentActivity with no behaviour, usable as an empty host activity.
 */
package com.garlalin.agent.android

import androidx.activity.ComponentActivity

class TestHostActivity : ComponentActivity()
