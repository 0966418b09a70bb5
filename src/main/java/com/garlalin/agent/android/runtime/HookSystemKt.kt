package com.garlalin.agent.android.runtime
