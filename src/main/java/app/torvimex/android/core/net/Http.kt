/*
 * Builds and runs OkHttp requests against the backend. request resolves the URL and adds the
 * device hook and a Bearer header, then the verb helpers attach JSON bodies and call runs them on
 * Dispatchers.IO. readOrThrow reads the whole body as text and turns any non-2xx response into
 * ApiException, taking the code from the JSON "code" or "error" field. On 401 it signals
 * SessionEvents unless the caller opts out. The streaming client copies the base client except for
 * its longer read timeout.
 */
package app.torvimex.android.core.net

import app.torvimex.android.core.appJson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** OkHttp 封装:JSON 编码/解码 + Bearer + 设备指纹注入。 */
object Http {
    /** 普通 JSON API 客户端。显式设置连接/读/写超时;流式回答使用下面的独立配置。 */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /** 流式回答使用的客户端:沿用普通配置,读取超时放宽到 90 秒。 */
    val streaming: OkHttpClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json".toMediaType()

    fun jsonBody(element: JsonElement): RequestBody =
        appJson.encodeToString(JsonElement.serializer(), element).toRequestBody(jsonType)

    fun jsonBody(text: String): RequestBody = text.toRequestBody(jsonType)

    /** 为 baseURL 相对路径构造请求;以 http 开头的绝对 URL 直接用。token 非空时带 Bearer 头。 */
    fun request(path: String, token: String?): Request.Builder {
        // Any path starting with "http", including https, is used as is; otherwise it is appended
        // to BASE_URL without a separator, so "/api/me" becomes BASE_URL + "/api/me".
        val url = if (path.startsWith("http")) path else BASE_URL + path
        val rb = Request.Builder().url(url)
        // An absolute URL under BASE_URL's /api/ also gets the hook; URLs on other hosts never do.
        if (url.startsWith("$BASE_URL/api/")) deviceStamp?.invoke(rb)
        if (token != null) rb.header("Authorization", "Bearer $token")
        return rb
    }

    /** 在 IO 线程执行请求并读取响应文本;non-2xx 抛 [ApiException]。 */
    suspend fun call(builder: Request.Builder, notifyUnauthorized: Boolean = true): String =
        withContext(Dispatchers.IO) {
            // use closes the response once readOrThrow has consumed the body, even when it throws.
            client.newCall(builder.build()).execute().use { resp -> readOrThrow(resp, notifyUnauthorized) }
        }

    /** 共享响应检查:non-2xx 抛 [ApiException],401 时可发出会话失效事件。 */
    fun readOrThrow(response: Response, notifyUnauthorized: Boolean = true): String {
        // A missing body is read as empty text, so a successful call can return "".
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // A non-JSON body, a JSON value that is not an object or a non-primitive field makes
            // the cast or access throw, and runCatching turns that into a null code; "code" wins
            // over "error".
            val code = runCatching {
                (appJson.parseToJsonElement(text) as JsonObject)["code"]?.jsonPrimitive?.content
                    ?: (appJson.parseToJsonElement(text) as JsonObject)["error"]?.jsonPrimitive?.content
            }.getOrNull()
            // The event is sent before throwing, so subscribers learn of the 401 even if the
            // caller catches the exception.
            if (response.code == 401 && notifyUnauthorized) {
                SessionEvents.signalUnauthorized()
            }
            throw ApiException(response.code, code, text)
        }
        return text
    }

    /**
     * Each verb helper keeps the default notifyUnauthorized = true; only direct callers of call
     * can suppress the 401 event.
     */
    suspend fun get(path: String, token: String?): String = call(request(path, token).get())

    suspend fun post(path: String, token: String?, body: JsonElement): String =
        call(request(path, token).post(jsonBody(body)))

    suspend fun put(path: String, token: String?, body: JsonElement): String =
        call(request(path, token).put(jsonBody(body)))

    suspend fun delete(path: String, token: String?): String =
        call(request(path, token).delete())
}
