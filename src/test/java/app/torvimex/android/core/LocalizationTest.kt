/*
 * Checks L10n's language selection, table lookups with singular rows and format arguments, and how
 * server errors and exceptions become user messages. L10n is global state, so each test sets its
 * table and language directly, and the after-each hook puts back an empty table and English.
 */
package app.torvimex.android.core

import app.torvimex.android.core.net.ApiException
import app.torvimex.android.core.net.localizedServerMessage
import app.torvimex.android.core.net.userMessage
import java.io.IOException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LocalizationTest {
    @AfterEach
    fun reset() {
        L10n.install("{}")
        L10n.language = "en"
    }

    @Test
    fun `the language comes from the system tag unless the override is an exact code`() {
        // An underscore tag with a Traditional Chinese region resolves to zh-Hant, and any Chinese
        // variant is sent to the API as "zh".
        L10n.select(null, "zh_TW")
        assertEquals("zh-Hant", L10n.language)
        assertTrue(L10n.isChinese())
        assertEquals("zh", L10n.apiLanguage())
        // An exact override wins over the system tag, and a non-Chinese language is sent to the
        // API as "en".
        L10n.select("ko", "zh-CN")
        assertEquals("ko", L10n.language)
        assertEquals("en", L10n.apiLanguage())

        assertEquals("zh", AppLanguage.resolveTag("zh-Hans-CN"))
        assertEquals("zh-Hant", AppLanguage.resolveTag("zh-HK"))
        // Case and underscores are tolerated and the region is dropped; an unsupported language
        // such as pt falls back to "en".
        assertEquals("fr", AppLanguage.resolveTag("FR_ca"))
        assertEquals("en", AppLanguage.resolveTag("pt-BR"))
        // "JA" is not an exact code and "" is no override, so in both cases the system tag
        // decides.
        assertEquals("de", AppLanguage.choose("JA", "de-DE"))
        assertEquals("de", AppLanguage.choose("", "de-DE"))
    }

    @Test
    fun `strings are looked up by language with the singular row and filled from the arguments`() {
        L10n.install(
            """{"%lld books":{"en":"%lld books","en_one":"one book","de":"%lld Bücher"},
               "%1${'$'}@ by %2${'$'}@":{"en":"%1${'$'}@ by %2${'$'}@","de":"%2${'$'}@: %1${'$'}@"},
               "%.1f MB of %d%%":{"en":"%.1f MB of %d%%"},
               "%f":{"en":"%f"}}""",
        )
        // A count of 1 uses the en_one row; German has no singular row, so 1 gives "1 Bücher".
        assertEquals("one book", L("%lld books", 1))
        assertEquals("2 books", L("%lld books", 2))
        L10n.language = "de"
        assertEquals("1 Bücher", L10n.get("%lld books", 1))
        // Positional arguments let a translation reorder them, and the German row puts the second
        // argument first.
        assertEquals("Mann: Zauberberg", L("%1\$@ by %2\$@", "Zauberberg", "Mann"))
        // %.1f rounds 2.46 to 2.5, and %% becomes one percent sign.
        assertEquals("2.5 MB of 40%", L("%.1f MB of %d%%", 2.46, 40))
        assertEquals("2.500000", L("%f", 2.5))
        // No row: the key itself, filled; a missing argument is empty; no arguments keeps it literal.
        assertEquals("Page 7 of ", L("Page %d of %d", 7))
        // With no arguments %d stays as written, while %% still becomes a single %.
        assertEquals("Page %d of 100%", L("Page %d of 100%%"))

        // A table that is not valid JSON leaves lookups returning the key.
        L10n.install("[not a table")
        assertEquals("%lld books", L("%lld books"))
    }

    @Test
    fun `a server answer becomes a message by code, by localized text or by status`() {
        // Matching goes by code, then by a known message text in another language, then by status.
        // An unknown code with 404 gets the not-available message, and no code with 500 gets the
        // generic one naming 500.
        assertEquals("This email is already used by another account.", localizedServerMessage("email_taken", 400))
        assertEquals("The verification code is incorrect.", localizedServerMessage("验证码错误", 400))
        assertEquals("The requested item is no longer available.", localizedServerMessage("something_new", 404))
        assertEquals("The server returned an error (500). Please try again.", localizedServerMessage(null, 500))

        L10n.install("""{"Please sign in to continue.":{"en":"Please sign in to continue.","ja":"続けるにはサインインしてください。"}}""")
        L10n.language = "ja"
        // Text already equal to the current language's translation is returned as is.
        assertEquals("続けるにはサインインしてください。", localizedServerMessage("続けるにはサインインしてください。", 400))
        // Status 401 and code account_required both give the sign-in message, here in Japanese.
        assertEquals("続けるにはサインインしてください。", ApiException(401, null, "").userMessage)
        assertEquals("続けるにはサインインしてください。", (ApiException(400, "account_required", "") as Throwable).userMessage())
        L10n.language = "en"
        assertEquals("Network connection failed. Please try again.", IOException("reset").userMessage())
        // Any throwable that is not an API error gets the network message, not only an
        // IOException.
        assertEquals("Network connection failed. Please try again.", IllegalStateException().userMessage())
    }
}
