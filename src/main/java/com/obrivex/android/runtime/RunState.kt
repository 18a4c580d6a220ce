package com.obrivex.android.runtime

/**
 * 运行状态：idle 待机 / running 执行中 / stopping 正在中止。
 */
enum class RunState { idle, running, stopping }
