/*
 * Holds the Compose-observable state of an account screen and runs its network requests on the
 * supplied coroutine scope. refresh loads the profile, collectors, bindings and AI setting in one
 * pass. Every mutating request goes through action, which allows one at a time and never overlaps
 * a refresh. A generation counter, bumped by reset, makes late results from older requests be
 * dropped; a second counter does the same for binding codes. Failures go through report, and
 * password change, logout-all and deletion end by handing a message to signedOut.
 */
package com.mivatec.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AccountCenterState(
    internal val api: MivatecApi,
    private val scope: CoroutineScope,
    private val authFailure: (Throwable) -> Unit,
    private val signedOut: (String?) -> Unit
) {
    var profile by mutableStateOf<JSONObject?>(null); internal set
    var collectors by mutableStateOf<List<CollectorInfo>?>(null); internal set
    var bindings by mutableStateOf<List<BindingInfo>?>(null); internal set
    var aiEnabled by mutableStateOf<Boolean?>(null); internal set
    var code by mutableStateOf<AccountCode?>(null); internal set
    var loading by mutableStateOf(false); internal set
    var working by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); internal set
    var message by mutableStateOf<String?>(null); internal set
    /**
     * Set by enter and cleared by leave or reset; binding-code responses and polls are applied
     * only while it is true.
     */
    var active = false; private set
    // Bumped on reset; results of requests started in an older generation are dropped.
    internal var generation = 0L
    /**
     * Bumped by reset, clearCode and generateCode; a code response or poll result is kept only if
     * this counter is unchanged since the request started.
     */
    private var codeGeneration = 0L
    /**
     * Stops pollCode from starting a second request while one is outstanding.
     */
    private var polling = false

    fun reset() {
        // Running coroutines are not cancelled; bumping the counter makes their epoch checks fail,
        // so they finish without touching state.
        generation++
        codeGeneration++
        active = false
        profile = null
        collectors = null
        bindings = null
        aiEnabled = null
        code = null
        loading = false
        working = false
        polling = false
        error = null
        message = null
    }

    fun enter() {
        active = true
        refresh()
    }

    fun leave() {
        active = false
        // Bumping the code counter here also discards any code request or poll still in flight.
        clearCode()
    }

    fun clearCode() {
        codeGeneration++
        code = null
    }

    fun clearMessage() { message = null }

    internal fun report(exc: Throwable) {
        // Cancellation is rethrown so a cancelled coroutine is not shown as an error.
        if (exc is CancellationException) throw exc
        error = exc.message ?: "暂时无法完成，请稍后重试"
        // Errors other than ApiException only set the message text.
        val apiError = exc as? ApiException ?: return
        if (accountSessionExpired(apiError.status, apiError.code) ||
            apiError.code == "ACCOUNT_PENDING_DELETION"
        ) authFailure(exc)
    }

    internal suspend fun fetchCollectors() =
        api.accountList("/collector-endpoints").let { array ->
            List(array.length()) {
                // getString throws when id or display_name is missing, so one bad item fails the
                // whole list and the caller reports it.
                val item = array.getJSONObject(it)
                CollectorInfo(item.getString("id"), item.getString("display_name"))
            }
        }

    internal suspend fun fetchBindings() =
        api.accountList("/bindings").let { array ->
            List(array.length()) {
                // Only id and display_name are required; the other fields fall back to an empty
                // string or 0 through optString and optLong.
                val item = array.getJSONObject(it)
                BindingInfo(
                    id = item.getString("id"),
                    name = item.getString("display_name"),
                    status = item.optString("status"),
                    sync = item.optString("sync_state"),
                    consent = item.optString("consent_state"),
                    checkedAt = item.optLong("last_checked_at"),
                    consentAt = item.optLong("consent_observed_at"),
                    receivedAt = item.optLong("last_received_at")
                )
            }
        }

    fun refresh() {
        // A tap during a load or an action is ignored rather than queued.
        if (loading || working) return
        val epoch = generation
        loading = true
        error = null
        // Clearing before the launch lets the screen show an empty, loading state instead of stale
        // data.
        profile = null
        collectors = null
        bindings = null
        aiEnabled = null
        scope.launch {
            try {
                // The four requests run in sequence, and if any one fails, none of the results is
                // applied.
                val nextProfile = api.me()
                val nextCollectors = fetchCollectors()
                val nextBindings = fetchBindings()
                val nextAi = api.accountRequest("/ai/settings").getBoolean("enabled")
                if (epoch == generation) {
                    profile = nextProfile
                    collectors = nextCollectors
                    bindings = nextBindings
                    aiEnabled = nextAi
                }
            } catch (exc: Exception) {
                if (epoch == generation) report(exc)
            } finally {
                // If a reset happened meanwhile, it has already cleared loading, and a newer
                // refresh may own the flag.
                if (epoch == generation) loading = false
            }
        }
    }

    /**
     * The block receives the generation it started in and must compare it before writing any
     * state.
     */
    internal fun action(block: suspend (Long) -> Unit) {
        if (working || loading) return
        working = true
        error = null
        message = null
        val epoch = generation
        scope.launch {
            try { block(epoch) }
            catch (exc: Exception) { if (epoch == generation) report(exc) }
            finally { if (epoch == generation) working = false }
        }
    }

    fun generateCode(endpoint: String) {
        // While another action or a refresh runs, the shown code stays and the tap is dropped.
        if (working || loading) return
        // The new counter value makes a poll still running for the previous code discard its
        // answer.
        codeGeneration++
        val codeEpoch = codeGeneration
        code = null
        action { epoch ->
            val response = api.accountRequest("/binding-codes", "POST", JSONObject().put("endpoint_id", endpoint))
            // A response arriving after leave, clearCode or a newer generateCode is dropped, so a
            // stale code is never shown.
            if (epoch == generation && codeEpoch == codeGeneration && active) {
                code = AccountCode(
                    response.getString("id"),
                    endpoint,
                    response.getString("code"),
                    response.getLong("expires_at"),
                    response.getString("status")
                )
            }
        }
    }

    suspend fun pollCode(now: Long) {
        val current = code ?: return
        if (!active || polling || current.status != "pending") return
        // The expiry check is done locally first; if the result is anything but pending, the code
        // text is blanked and no request is sent.
        val localStatus = bindingCodeState(current.status, current.expiresAt, now)
        if (localStatus != "pending") {
            code = current.copy(value = "", status = localStatus)
            return
        }
        polling = true
        val epoch = generation
        val codeEpoch = codeGeneration
        try {
            val response = api.accountRequest("/binding-codes/${current.id}")
            if (epoch == generation && codeEpoch == codeGeneration && active) {
                val status = response.getString("status")
                // The code text is kept only while the server still reports pending, so a consumed
                // or expired code is not left visible.
                code = current.copy(value = if (status == "pending") current.value else "", status = status)
                error = null
                if (status == "consumed") {
                    val nextBindings = fetchBindings()
                    // After a code is consumed, the binding list is reloaded to show the new
                    // binding.
                    if (epoch == generation) bindings = nextBindings
                }
            }
        } catch (exc: Exception) {
            // Poll failures after leave are not shown.
            if (epoch == generation && active) report(exc)
        } finally {
            // If a reset happened meanwhile, it has already cleared polling.
            if (epoch == generation) polling = false
        }
    }

    fun disconnect(id: String) = action { epoch ->
        api.accountRequest("/bindings/$id", "DELETE")
        if (epoch == generation) {
            // The list is updated in place instead of being refetched; if the list was never
            // loaded, it stays null.
            bindings = bindings?.map {
                if (it.id == id) it.copy(status = "disconnected", sync = "disconnected") else it
            }
            message = "已断开；已有收藏保留"
        }
    }

    fun setAi(enabled: Boolean) = action { epoch ->
        api.accountRequest("/ai/settings", "POST", JSONObject().put("enabled", enabled))
        if (epoch == generation) aiEnabled = enabled
    }

    fun processExisting() = action { epoch ->
        val response = api.accountRequest("/ai/process-existing", "POST", JSONObject().put("confirm", true))
        if (epoch == generation) {
            message = "已排入 ${response.getInt("queued")} 条${if (response.optBoolean("more_possible")) "，还有未处理内容，可再次确认处理" else ""}"
        }
    }

    fun clearAi() = action { epoch ->
        api.accountRequest("/ai/results", "DELETE")
        if (epoch == generation) message = "AI 整理结果已清除；原文和备注保留"
    }

    fun changePassword(old: String, new: String, confirmation: String) {
        // A missing current password is reported first; only then are the new password and its
        // confirmation checked.
        val problem = if (old.isEmpty()) "请输入当前密码" else newPasswordProblem(new, confirmation)
        if (problem != null) { error = problem; return }
        action { epoch ->
            api.accountRequest("/auth/password", "POST", JSONObject().put("password", old).put("new_password", new))
            // signedOut runs only on success and only in the same generation, so a reset during
            // the request suppresses the sign-out message.
            if (epoch == generation) signedOut("密码已修改，所有设备需重新登录")
        }
    }

    fun logoutAll() = action { epoch ->
        api.accountRequest("/auth/logout-all", "POST")
        if (epoch == generation) signedOut("已退出所有设备")
    }

    fun requestDeletion(password: String) {
        // An empty password is rejected locally without sending any request.
        if (password.isEmpty()) { error = "请输入密码确认"; return }
        action { epoch ->
            api.accountRequest("/me/deletion", "POST", JSONObject().put("password", password))
            if (epoch == generation) signedOut("注销申请已提交，7 天内可登录取消")
        }
    }
}
