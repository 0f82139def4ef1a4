/*
 * Preparation states, each paired with a fixed Chinese label string.
 */
package com.mivatec.android

enum class PreparationStage(val label: String) {
    WAITING("等待准备"), OPENING("正在准备"), SUBMITTED("正在处理"), DONE("已准备"),
    SKIPPED("无需准备"), FAILED("本轮未完成"), UNKNOWN("提交结果待确认"), FOREGROUND("已交给当前页面"),
}
