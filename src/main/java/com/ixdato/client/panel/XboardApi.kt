/*
 * Wraps the panel's JSON REST endpoints under /api/v1 as one function per endpoint, and every JSON
 * request funnels through call(). call() opens a fresh proxied client, adds the stored
 * Authorization value when auth is requested, and turns transport errors, non-JSON bodies and
 * in-body status "fail" into ApiException. It also reports origin health to IpcPanelResolver and
 * IpcBootstrap. The public wrappers mostly return the "data" member, falling back to an empty
 * object or array. versionCheck chains two calls: first the user's subscribe token, then an
 * unauthenticated version lookup that is compared against the built-in 2.1.0.
 */
package com.ixdato.client.panel

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import libcore.HTTPClient
import libcore.HTTPResponse
import libcore.Libcore
import moe.matsuri.nb4a.utils.Util
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.regex.Pattern

/**
 * Thin JSON client for the Xboard panel.
 */
@Suppress("TooManyFunctions")
object XboardApi {

    /** Thrown for HTTP errors, panel-declared failures (status:"fail"), and unparsable responses. */
    class ApiException(
        /** HTTP status code, or -1 when no code is known (transport error without one). */
        val httpStatus: Int,
        /** Panel-provided message for display when known; null when absent. */
        val serverMessage: String?,
        rawForLog: String,
    ) : Exception(serverMessage ?: maskToken(rawForLog)) {
        /**
         * Every construction logs, so any code path that builds an ApiException produces a masked
         * warning, even one that is later caught.
         */
        init {
            Logs.w("Xboard API error (HTTP $httpStatus): ${maskToken(rawForLog)}")
        }

        /**
         * True for real 401/403 responses and also for the local "not logged in" case in call(),
         * which uses 401 without touching the network.
         */
        val authInvalid: Boolean get() = httpStatus == 401 || httpStatus == 403
    }

    /**
     * Resolved again on each read, so call() copies it once and uses that same origin for both the
     * request URL and persistOrigin.
     */
    val PANEL_BASE: String
        get() = IpcPanelResolver.panelOrigin()

    private const val API_PATH = "/api/v1"

    private const val PATH_LOGIN = "/passport/auth/login"
    private const val PATH_USER_INFO = "/user/info"
    private const val PATH_GET_SUBSCRIBE = "/user/getSubscribe"
    private const val PATH_PLANS = "/user/plan/fetch"
    private const val PATH_QUICK_LOGIN_URL = "/user/getQuickLoginUrl"
    private const val PATH_ORDER_SAVE = "/user/order/save"
    private const val PATH_ORDER_CHECK = "/user/order/check"
    private const val PATH_ORDER_DETAIL = "/user/order/detail"
    private const val PATH_ORDER_CANCEL = "/user/order/cancel"
    private const val PATH_ORDER_FETCH = "/user/order/fetch"
    private const val PATH_CHECKOUT = "/user/order/checkout"
    private const val PATH_PAYMENT_METHODS = "/user/order/getPaymentMethod"
    private const val PATH_COUPON_CHECK = "/user/coupon/check"
    private const val PATH_EMAIL_CHANGE_SEND_CODE = "/email-change/sendCode"
    private const val PATH_EMAIL_CHANGE_CHANGE = "/email-change/change"
    private const val PATH_CHANGE_PASSWORD = "/user/changePassword"
    private const val PATH_AUTO_RENEW_SETTINGS = "/user/auto-renew/settings"
    private const val PATH_AUTO_RENEW_FAILURES = "/user/auto-renew/failures"
    private const val PATH_AUTO_RENEW_RECORDS = "/user/auto-renew/records"
    private const val PATH_RECHARGE_CREATE = "/user/recharge/create"
    private const val PATH_RECHARGE_DETAIL = "/user/recharge/detail"
    private const val PATH_RECHARGE_CANCEL = "/user/recharge/cancel"
    private const val PATH_RECHARGE_FETCH = "/user/recharge/fetch"
    private const val PATH_RECHARGE_CHECKOUT = "/user/recharge/checkout"
    private const val PATH_GUEST_PLANS = "/guest/plan/fetch"
    private const val PATH_GUEST_COMM_CONFIG = "/guest/comm/config"
    private const val PATH_NOTICE = "/user/notice/fetch"
    private const val PATH_SERVER_FETCH = "/user/server/fetch"
    private const val PATH_APP_VERSION = "/client/app/getVersion"

    private const val KEY_TOKEN = "token"
    private const val KEY_ANDROID_VERSION = "android_version"
    private const val KEY_ANDROID_DOWNLOAD_URL = "android_download_url"

    // Lenient fallback for raw HTTP error text when JSON parsing fails.
    // Typically `HTTP 401: <body>` from libcore errors; xboard bodies are
    // `{"message":"..."}` so the JSON blob is matched explicitly.
    private val statusRegex = Regex("""\bHTTP (\d{3})""")
    /**
     * Captures the raw text between the quotes after "message", allowing escaped characters such
     * as \" inside, so {"message":"a \"b\""} yields a \"b\" before unescaping.
     */
    private val messageRegex = Regex("""\"message\"\s*:\s*\"((?:\\.|[^"\\])*)\"""")

    /**
     * Returns the panel's message from an error string, or null. For "HTTP 422:
     * {\"message\":\"bad\"}" the text from the first brace is parsed as JSON and yields "bad".
     * Text with no brace, or with a blank message, yields null.
     */
    private fun extractMessage(text: String): String? {
        // The "{" is put back before parsing because substringAfter drops the delimiter.
        val jsonPart = text.substringAfter("{", "")
        if (jsonPart.isEmpty()) return null
        return try {
            JSONObject("{" + jsonPart).optString("message").ifBlank { null }
        } catch (e: Exception) {
            // Body is not valid JSON; recover just the message via regex.
            messageRegex.find(text)?.groupValues?.get(1)
                ?.let { unescapeJson(it).ifBlank { null } }
        }
    }

    private fun unescapeJson(escaped: String): String {
        var s = escaped
        s = s.replace(Regex("""\\u([0-9a-fA-F]{4})""")) { m ->
            m.groupValues[1].toInt(16).toChar().toString()
        }
        s = s.replace("\\\"", "\"").replace("\\\\", "\\")
        return s
    }

    /**
     * Case-insensitive; the value runs up to &, whitespace or a quote, so "?token=abc&x=1" becomes
     * "?token=***&x=1".
     */
    private val tokenParamRegex = Pattern.compile("(?i)token=[^&\\s\"']+")

    /**
     * A null input stays null. ApiException always passes a non-null raw text, so its message is
     * never null.
     */
    private fun maskToken(text: String?): String? =
        text?.let { tokenParamRegex.matcher(it).replaceAll("token=***") }

    /**
     * Each request gets its own client, given the mixed port from DataStore for SOCKS5 and modern
     * TLS settings. Callers must close it, which every user here does in finally.
     */
    private fun newClient(): HTTPClient =
        Libcore.newHttpClient().apply {
            modernTLS()
            trySocks5(DataStore.mixedPort)
        }

    /**
     * Callers get either the parsed top-level JSON or an ApiException. A path may already carry a
     * query string, because it is appended verbatim after the base and /api/v1.
     */
    private fun call(
        method: String,
        path: String,
        auth: Boolean,
        body: JSONObject? = null,
    ): JSONObject {
        // Checked before any network work, so a logged-out auth call fails fast with a 401-style
        // exception that has no server message.
        val authData = if (auth) {
            IpcStore.INSTANCE.authData ?: throw ApiException(401, null, "not logged in")
        } else {
            null
        }
        // Read once so that a resolver change during the request cannot split the URL and the
        // persisted origin.
        val panelBase = PANEL_BASE
        val client = newClient()
        try {
            val resp: HTTPResponse
            try {
                val req = client.newRequest().apply {
                    setMethod(method)
                    setURL("$panelBase${API_PATH}$path")
                    setUserAgent("NekoBox/Android/2.1.0 (Prefer ClashMeta Format)")
                    if (authData != null) {
                        setHeader("Authorization", authData)
                    }
                    if (body != null) {
                        setHeader("Content-Type", "application/json")
                        setContentString(body.toString())
                    }
                }
                resp = req.execute()
            } catch (e: Exception) {
                // The status comes from "HTTP nnn" in the exception text. Any real status of 100
                // or more means the origin answered and is kept; -1 means nothing answered and
                // bootstrap is told. Either way the error is rethrown.
                val apiEx = e.toApiException()
                // Transport failure: an actual HTTP failure proves the panel origin is alive.
                if (apiEx.httpStatus >= 100) {
                    IpcPanelResolver.persistOrigin(panelBase)
                }
                // No HTTP status at all: the transport itself failed.
                if (apiEx.httpStatus == -1) {
                    IpcBootstrap.onTransportFailure()
                }
                throw apiEx
            }
            // HTTP 200 (any body shape): origin is alive by construction — persist
            // before any in-body `status:"fail"` surfaces as ApiException.
            IpcPanelResolver.persistOrigin(panelBase)
            // Parsed only after the origin is persisted, so malformed or failing bodies still
            // count as a live origin.
            val text = Util.getStringBox(resp.contentString)
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                // At most 100 characters of the body go into the log text, and there is no
                // serverMessage, so the user sees the masked raw text.
                throw ApiException(200, null, text.take(100))
            }
            // An HTTP 200 with status "fail" becomes an ApiException carrying httpStatus 200. Its
            // authInvalid is therefore false, even when the panel's message describes an auth
            // problem.
            if (json.optString("status") == "fail") {
                throw ApiException(200, json.optString("message").ifBlank { null }, text.take(100))
            }
            return json
        } finally {
            client.close()
        }
    }

    /**
     * Raw result of httpGetText: the HTTP status plus the body text, or for errors the text after
     * the status prefix.
     */
    class HttpText(val status: Int, val body: String)

    /**
     * Builds the same URL guestCommConfig uses, but for a caller-chosen base instead of
     * PANEL_BASE.
     */
    internal fun guestConfigUrl(base: String): String = "$base$API_PATH$PATH_GUEST_COMM_CONFIG"

    // Plain unauthenticated GET returning status and body: HTTP errors come back
    // as HttpText, other failures are rethrown. Does not go through call(), so it
    // never persists the panel origin.
    @Suppress("ReturnCount")
    internal fun httpGetText(url: String): HttpText {
        val client = newClient()
        try {
            val resp = try {
                client.newRequest().apply {
                    setMethod("GET")
                    setURL(url)
                    setUserAgent("NekoBox/Android/2.1.0 (Prefer ClashMeta Format)")
                }.execute()
            } catch (e: Exception) {
                // A failure whose message has no "HTTP nnn" is treated as a transport error and
                // rethrown unchanged.
                val httpStatus = statusRegex.find(e.message ?: "")?.groupValues?.get(1)?.toIntOrNull()
                    ?: throw e
                // For "HTTP 404: Not Found" this returns status 404 with body "Not Found"; if
                // there is no ": ", the body is empty.
                return HttpText(httpStatus, e.message?.substringAfter(": ", "") ?: "")
            }
            return HttpText(200, Util.getStringBox(resp.contentString))
        } finally {
            client.close()
        }
    }

    /**
     * Maps libcore failures into ApiException: a null message gives -1 with "network error", and
     * text without an "HTTP nnn" pattern also gives -1.
     */
    private fun Exception.toApiException(): ApiException {
        val raw = message ?: return ApiException(-1, null, "network error")
        val httpStatus = statusRegex.find(raw)?.groupValues?.get(1)?.toIntOrNull() ?: -1
        return ApiException(httpStatus, extractMessage(raw), raw)
    }

    // Strict three-part numeric version parse; anything else yields null.
    private fun parseSemver(value: String): IntArray? {
        val parts = value.trim().split(".")
        if (parts.size != 3) return null
        return IntArray(3) { i ->
            val part = parts[i]
            // Rejects signs, spaces and suffixes, so "2.1.0-beta" fails on the '-' even though the
            // split produced three parts.
            if (part.isEmpty() || part.any { it !in '0'..'9' }) return null
            // Guards overflow: a digit-only part too large for Int, like "99999999999", makes the
            // whole parse null.
            part.toIntOrNull() ?: return null
        }
    }

    /**
     * The isNull check also covers a missing key and stops a JSON null from being read as text.
     */
    private fun nonBlankOrNull(data: JSONObject, key: String): String? =
        if (data.isNull(key)) null else data.optString(key).ifBlank { null }

    // App-version upgrade check.
    // Contract: GET /api/v1/client/app/getVersion?token=<subscribe token>,
    // unauthenticated; both fields must be non-blank; scheme must be https://.
    sealed class VersionCheckResult {
        data class Update(val version: String, val url: String) : VersionCheckResult()
        object UpToDate : VersionCheckResult()
        object CheckFailed : VersionCheckResult()

        /** 401/403 on the authenticated credential step: no update prompt. */
        object SessionExpired : VersionCheckResult()
    }

    /**
     * Never throws; every failure maps to a result. Only SessionExpired and Update should change
     * what the user sees.
     */
    @Suppress("ReturnCount")
    fun versionCheck(): VersionCheckResult {
        // Credential step: fetch our OWN subscribe token first. Only 401/403
        // on THIS call means expired-locally; any other failure → CHECK_FAILED.
        val token = try {
            // A JSON null or missing token becomes "", which the blank check below turns into
            // CheckFailed.
            getSubscribe().let { data -> if (data.isNull(KEY_TOKEN)) "" else data.optString(KEY_TOKEN) }
        } catch (e: ApiException) {
            return if (e.authInvalid) {
                Logs.w("IPC_VERCHECK result=SESSION_EXPIRED stage=subscribe http=${e.httpStatus}")
                VersionCheckResult.SessionExpired
            } else {
                Logs.w("IPC_VERCHECK result=CHECK_FAILED stage=subscribe http=${e.httpStatus}")
                VersionCheckResult.CheckFailed
            }
        } catch (e: Exception) {
            Logs.w("IPC_VERCHECK result=CHECK_FAILED stage=subscribe")
            return VersionCheckResult.CheckFailed
        }
        // A missing credential means the version endpoint cannot be asked, so this counts as a
        // failure and not as up to date.
        if (token.isBlank()) {
            Logs.w("IPC_VERCHECK result=CHECK_FAILED stage=cred-missing")
            return VersionCheckResult.CheckFailed
        }

        // The token is URL-encoded into the query and auth is false, so no Authorization header is
        // sent. Any error here is CheckFailed and never SessionExpired.
        val data = try {
            call(
                "GET",
                "$PATH_APP_VERSION?$KEY_TOKEN=${URLEncoder.encode(token, "UTF-8")}",
                auth = false,
            ).optJSONObject("data") ?: JSONObject()
        } catch (e: ApiException) {
            Logs.w("IPC_VERCHECK result=CHECK_FAILED stage=fetch http=${e.httpStatus} msg=${e.serverMessage?.take(100)}")
            return VersionCheckResult.CheckFailed
        } catch (e: Exception) {
            Logs.w("IPC_VERCHECK result=CHECK_FAILED stage=fetch")
            return VersionCheckResult.CheckFailed
        }

        val version = nonBlankOrNull(data, KEY_ANDROID_VERSION)
        val url = nonBlankOrNull(data, KEY_ANDROID_DOWNLOAD_URL)
        // Incomplete or non-https answers are treated as "no update" rather than as failures, so
        // they never prompt the user.
        if (version == null || url == null || !url.startsWith("https://")) {
            Logs.d("IPC_VERCHECK result=UP_TO_DATE stage=fields")
            return VersionCheckResult.UpToDate
        }
        val current = parseSemver(version)
        // For example, server "2.10.0" gives [2,10,0] against [2,1,0]. Index 1 is the first
        // difference and 10 > 1, so it is newer. Equal versions stop at the any() check, so
        // first() is never reached without a differing pair.
        val baseline = parseSemver("2.1.0")
        if (current == null || baseline == null) {
            Logs.d("IPC_VERCHECK result=UP_TO_DATE stage=parse")
            return VersionCheckResult.UpToDate
        }
        // Lexicographic tuple compare: the first differing part decides (2.10.0 > 2.9.9).
        val isNewer = (0..2).any { i -> current[i] != baseline[i] } && current.zip(baseline)
            .first { (c, b) -> c != b }
            .let { (c, b) -> c > b }
        if (isNewer) {
            Logs.d("IPC_VERCHECK result=UPDATE")
            return VersionCheckResult.Update(version, url)
        }
        Logs.d("IPC_VERCHECK result=UP_TO_DATE")
        return VersionCheckResult.UpToDate
    }

    /**
     * Unauthenticated; on success the caller gets the data object, or an empty one if data is
     * absent.
     */
    fun login(email: String, password: String): JSONObject =
        call("POST", PATH_LOGIN, false, JSONObject().put("email", email).put("password", password))
            .optJSONObject("data")
            ?: JSONObject()

    /**
     * Returns null without any request when logged out. All errors, including auth errors, are
     * swallowed into null.
     */
    fun fetchServerList(): JSONArray? {
        if (IpcStore.INSTANCE.authData == null) return null
        return try {
            call("GET", PATH_SERVER_FETCH, true).optJSONArray("data")
        } catch (e: Exception) {
            Logs.w("server/fetch failed (decorative, ignored): ${e.message}")
            null
        }
    }

    /**
     * Optional fields are left out of the body when null rather than sent as JSON null.
     */
    fun changeEmail(newEmail: String, emailCode: String?, currentPassword: String?): JSONObject {
        val body = JSONObject().put("new_email", newEmail)
        if (emailCode != null) body.put("email_code", emailCode)
        if (currentPassword != null) body.put("current_password", currentPassword)
        return call("POST", PATH_EMAIL_CHANGE_CHANGE, true, body).optJSONObject("data") ?: JSONObject()
    }

    fun userInfo(): JSONObject =
        call("GET", PATH_USER_INFO, true).optJSONObject("data") ?: JSONObject()

    fun getSubscribe(): JSONObject =
        call("GET", PATH_GET_SUBSCRIBE, true).optJSONObject("data") ?: JSONObject()

    fun plans(): JSONArray =
        call("GET", PATH_PLANS, true).optJSONArray("data") ?: JSONArray()

    /**
     * Returns "" when the response has no data member.
     */
    fun quickLoginUrl(redirect: String? = null): String {
        val body = redirect?.takeIf { it.isNotBlank() }?.let {
            JSONObject().put("redirect", it)
        }
        // A blank or null redirect sends no body at all, so no Content-Type header is set.
        return call("POST", PATH_QUICK_LOGIN_URL, true, body).optString("data")
    }

    /**
     * A null or blank coupon is left out of the body. The returned data string is what orderCheck,
     * orderDetail and checkout take as tradeNo.
     */
    fun orderSave(planId: Long, period: String, couponCode: String?): String {
        val body = JSONObject().put("plan_id", planId).put("period", period)
        if (!couponCode.isNullOrBlank()) body.put("coupon_code", couponCode)
        return call("POST", PATH_ORDER_SAVE, true, body).optString("data")
    }

    /**
     * Returns -1 when data is missing or not numeric, which is separate from any status the panel
     * sends.
     */
    fun orderCheck(tradeNo: String): Int =
        call("GET", "$PATH_ORDER_CHECK?trade_no=${URLEncoder.encode(tradeNo, "UTF-8")}", true).optInt("data", -1)

    fun orderDetail(tradeNo: String): JSONObject =
        call("GET", "$PATH_ORDER_DETAIL?trade_no=${URLEncoder.encode(tradeNo, "UTF-8")}", true).optJSONObject("data") ?: JSONObject()

    fun orderCancel(tradeNo: String) {
        call("POST", PATH_ORDER_CANCEL, true, JSONObject().put("trade_no", tradeNo))
    }

    fun orders(): JSONArray =
        call("GET", PATH_ORDER_FETCH, true).optJSONArray("data") ?: JSONArray()

    /**
     * Unlike most wrappers, this returns the whole response object, not just data. The optional
     * method goes in the "method" field.
     */
    fun checkout(tradeNo: String, method: Long?): JSONObject {
        val body = JSONObject().put("trade_no", tradeNo)
        if (method != null) body.put("method", method)
        return call("POST", PATH_CHECKOUT, true, body)
    }

    fun paymentMethods(): JSONArray =
        call("GET", PATH_PAYMENT_METHODS, true).optJSONArray("data") ?: JSONArray()

    fun couponCheck(code: String, planId: Long, period: String): JSONObject =
        call("POST", PATH_COUPON_CHECK, true, JSONObject().put("code", code).put("plan_id", planId).put("period", period)).optJSONObject("data") ?: JSONObject()

    fun sendEmailChangeCode(newEmail: String) {
        call("POST", PATH_EMAIL_CHANGE_SEND_CODE, true, JSONObject().put("new_email", newEmail))
    }

    fun changePassword(oldPassword: String, newPassword: String) {
        call("POST", PATH_CHANGE_PASSWORD, true, JSONObject().put("old_password", oldPassword).put("new_password", newPassword))
    }

    fun autoRenewSettings(): JSONObject =
        call("GET", PATH_AUTO_RENEW_SETTINGS, true).optJSONObject("data") ?: JSONObject()

    /**
     * The page and perPage values are put into the query as given, without range checks.
     */
    fun autoRenewFailures(page: Int, perPage: Int): JSONObject =
        call("GET", "$PATH_AUTO_RENEW_FAILURES?page=$page&per_page=$perPage", true).optJSONObject("data") ?: JSONObject()

    fun autoRenewRecords(page: Int, perPage: Int): JSONObject =
        call("GET", "$PATH_AUTO_RENEW_RECORDS?page=$page&per_page=$perPage", true).optJSONObject("data") ?: JSONObject()

    /**
     * Sends a one-field body whose name is the caller's key, so each call changes one setting.
     */
    fun autoRenewSettingsUpdate(key: String, value: Boolean): JSONObject =
        call("POST", PATH_AUTO_RENEW_SETTINGS, true, JSONObject().put(key, value)).optJSONObject("data") ?: JSONObject()

    /**
     * The amount in fen is converted with IpcMoney.yuanNumber before being sent as "amount".
     */
    fun rechargeCreate(amountFen: Long, paymentId: Long): JSONObject =
        call("POST", PATH_RECHARGE_CREATE, true, JSONObject().put("amount", IpcMoney.yuanNumber(amountFen)).put("payment_id", paymentId)).optJSONObject("data") ?: JSONObject()

    fun rechargeDetail(tradeNo: String): JSONObject =
        call("GET", "$PATH_RECHARGE_DETAIL?trade_no=${URLEncoder.encode(tradeNo, "UTF-8")}", true).optJSONObject("data") ?: JSONObject()

    fun rechargeCancel(tradeNo: String) {
        call("POST", PATH_RECHARGE_CANCEL, true, JSONObject().put("trade_no", tradeNo))
    }

    fun rechargeOrders(): JSONArray =
        call("GET", PATH_RECHARGE_FETCH, true).optJSONArray("data") ?: JSONArray()

    /**
     * The optional method is sent as "payment_id", unlike checkout's "method", and only data is
     * returned.
     */
    fun rechargeCheckout(tradeNo: String, method: Long? = null): JSONObject {
        val body = JSONObject().put("trade_no", tradeNo)
        if (method != null) body.put("payment_id", method)
        return call("POST", PATH_RECHARGE_CHECKOUT, true, body).optJSONObject("data") ?: JSONObject()
    }

    fun guestPlans(): JSONArray =
        call("GET", PATH_GUEST_PLANS, false).optJSONArray("data") ?: JSONArray()

    fun guestCommConfig(): JSONObject =
        call("GET", PATH_GUEST_COMM_CONFIG, false).optJSONObject("data") ?: JSONObject()

    /**
     * Only the first element of the data array is returned; an empty or absent array gives null.
     */
    fun notice(): JSONObject? =
        call("GET", PATH_NOTICE, true).optJSONArray("data")?.optJSONObject(0)

    // Streams a URL straight to a file. Own client instead of call(); goes
    // through the local proxy via newClient().
    fun downloadTo(url: String, destination: String) {
        // Failures propagate as raw libcore exceptions, not ApiException, and the panel origin is
        // never persisted.
        val client = newClient()
        try {
            client.newRequest().apply {
                setMethod("GET")
                setURL(url)
                setUserAgent("NekoBox/Android/2.1.0 (Prefer ClashMeta Format)")
            }.execute().writeTo(destination)
        } finally {
            client.close()
        }
    }
}
