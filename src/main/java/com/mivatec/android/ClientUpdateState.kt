/*
 * Runs a client update check and exposes its progress and outcome as Compose state. check calls
 * service.check(build) on the io dispatcher within scope, and onForeground starts one automatic
 * check each time the page enters the foreground. A found release becomes prompt in two cases: a
 * manual check was requested, or the page is in the foreground and the release's build differs
 * from declinedBuild(). dismiss passes the shown build to decline.
 */
package com.mivatec.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 更新检查状态机：前台自动弹、手动检查必弹
class ClientUpdateState(
    val build: Long,
    val version: String,
    private val scope: CoroutineScope,
    internal val service: ClientUpdateService = ClientUpdateService(),
    private val declinedBuild: () -> Long = { 0L },
    private val decline: (Long) -> Unit = {},
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    var checking by mutableStateOf(false)
        private set

    var result by mutableStateOf<ClientUpdate?>(null)
        private set

    var prompt by mutableStateOf<ClientRelease?>(null)
        private set

    var downloadError by mutableStateOf<String?>(null)
        private set

    private var foreground = false
    private var manualWanted = false

    // 页面进入前台时才做一次自动检查
    fun onForeground() {
        if (foreground) return
        foreground = true
        check(manual = false)
    }

    fun onBackground() {
        foreground = false
    }

    // 检查进行中时不重复启动，只记下手动请求
    fun check(manual: Boolean = true) {
        // The OR keeps a manual request made while an automatic check is running, so that check
        // still prompts.
        manualWanted = manualWanted || manual
        if (checking) return
        checking = true
        result = null
        prompt = null
        downloadError = null
        scope.launch {
            try {
                val checked = withContext(io) { service.check(build) }
                result = checked
                val release = checked.latest
                // Status must be AVAILABLE and latest must be non-null; otherwise only result is
                // set.
                if (checked.status == UpdateStatus.AVAILABLE && release != null &&
                    (manualWanted || (foreground && declinedBuild() != release.build))
                ) prompt = release
            } finally {
                // Clearing these in finally lets later checks start even when service.check
                // throws.
                checking = false
                manualWanted = false
            }
        }
    }

    // 被取消的 Build 不再自动弹出
    fun dismiss() {
        prompt?.let { decline(it.build) }
        prompt = null
    }

    fun downloadFailed() {
        downloadError = "暂时无法打开下载入口，请稍后重试"
    }
}
