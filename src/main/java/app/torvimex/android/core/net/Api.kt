/*
 * Maps server error codes or messages and HTTP statuses to localized user-facing text. It also
 * holds the backend address and an optional hook that Http.request applies to requests aimed at
 * the backend's /api/ path. localizedServerMessage first looks for a known code or message and
 * falls back on the status. Throwable.userMessage routes ApiException through that mapping and
 * gives every other failure the same network-failure text.
 */
package app.torvimex.android.core.net

import app.torvimex.android.core.L
import java.io.IOException
import okhttp3.Request

/** The backend's address: the JVM system property `torvimex.baseUrl` when set, so a run can point it elsewhere. */
val BASE_URL: String get() = System.getProperty("torvimex.baseUrl") ?: "https://api.app-backend.example"

/** 为发往 `$BASE_URL/api/` 的请求附加设备标识头;未设置时不附加。 */
var deviceStamp: ((Request.Builder) -> Unit)? = null

/**
 * Takes the server's code string (ApiException passes its parsed `code`) and the HTTP status, and
 * a match in the table wins over the status. For example, "验证码错误" with status 400 yields the
 * localized "The verification code is incorrect.", while null with 429 yields the
 * too-many-requests text.
 */
fun localizedServerMessage(message: String?, status: Int): String {
    val known = listOf(
        "email_taken" to "This email is already used by another account.",
        "login_required" to "Please sign in before subscribing.",
        "account_required" to "Please sign in to continue.",
        "already_registered" to "This email already has an account. Please sign in.",
        "not_registered" to "This email does not have an account yet. Please sign up.",
        "no_account" to "No account was found for this email.",
        "book_deleted" to "This file has been deleted. Restore it before continuing.",
        "book_lifecycle_unavailable" to "Could not check this file. Please try again.",
        "请输入有效的邮箱地址" to "Please enter a valid email address.",
        "该邮箱无法接收验证码，请检查邮箱地址或更换其他邮箱" to
            "This email cannot receive verification codes. Check the address or use another email.",
        "邮箱和验证码不能为空" to "Enter your email and verification code.",
        "验证码已过期或不存在" to "This verification code has expired. Request a new code.",
        "验证码尝试次数过多，已作废" to
            "Too many attempts. Request a new verification code.",
        "验证码错误" to "The verification code is incorrect.",
        "提问内容过长，请保持在 4000 字符以内" to
            "Your question is too long. Keep it within 4,000 characters.",
        "现在提问的人有点多,稍等十几秒再发一次就好" to
            "The service is busy. Wait a few seconds and try again.",
        "请求超时或已取消,请重试" to "The request timed out or was cancelled. Please try again.",
    )
    // A message matches either its raw key or its already-localized English text, so text that was
    // localized once still maps to the same entry instead of falling through to the status.
    known.firstOrNull { (code, english) ->
        message == code || message == L(english)
    }?.let { return L(it.second) }
    // Reached for a null or unknown message; any status other than 401, 403, 404 or 429 gets the
    // generic template, with the status passed to L as its argument.
    return when (status) {
        401 -> L("Please sign in to continue.")
        403 -> L("This request is not allowed. Please try again later.")
        404 -> L("The requested item is no longer available.")
        429 -> L("Too many requests. Please try again later.")
        else -> L("The server returned an error (%lld). Please try again.", status)
    }
}

/**
 * IOException and every other throwable give identical text, so only ApiException carries
 * server-specific wording.
 */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> userMessage
    is IOException -> L("Network connection failed. Please try again.")
    else -> L("Network connection failed. Please try again.")
}
