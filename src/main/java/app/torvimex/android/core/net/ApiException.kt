/*
 * Carries a failed response's status, parsed error code and raw body; userMessage recomputes its
 * localized text on each read.
 */
package app.torvimex.android.core.net

import java.io.IOException

/** HTTP 失败。`body` 是服务端原文(排障用);`userMessage` 是展示给用户的本地化译文。 */
class ApiException(val status: Int, val code: String?, val body: String)
    : IOException("HTTP $status ${code ?: ""}") {
    val userMessage: String get() = localizedServerMessage(code, status)
}
