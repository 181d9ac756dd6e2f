package space.norlelix.forum

import android.content.Context
import android.graphics.Color
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Forum adresini, adını ve tema rengini uzaktan çekip yerelde tutar. */
object ForumAyari {
    private const val DOSYA = "forum"
    private const val ANAHTAR_ADRES = "adres"
    private const val ANAHTAR_AD = "ad"
    private const val ANAHTAR_TEMA = "tema"
    // Kayıtlı tema rengi çözülemezse kullanılan renk.
    private const val VARSAYILAN_TEMA = "#1E5AA8"
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private const val ZAMAN_ASIMI_MS = 3000

    private fun prefs(context: Context) =
        context.getSharedPreferences(DOSYA, Context.MODE_PRIVATE)

    /**
     * Returns an empty string when nothing has been saved yet, with trailing whitespace removed.
     */
    fun adres(context: Context): String =
        prefs(context).getString(ANAHTAR_ADRES, "")
            .orEmpty()
            .trimEnd()

    fun ad(context: Context): String =
        prefs(context).getString(ANAHTAR_AD, "").orEmpty()

    /** Kayıtlı tema rengini döner; çözülemezse varsayılana düşer. */
    fun temaRengi(context: Context): Int {
        // The default covers a missing key. A malformed stored value makes parseColor throw, and
        // runCatching turns that into the fallback.
        val deger = prefs(context).getString(ANAHTAR_TEMA, VARSAYILAN_TEMA).orEmpty()
        return runCatching { Color.parseColor(deger) }.getOrDefault(Color.parseColor(VARSAYILAN_TEMA))
    }

    /**
     * Adresi çekip kaydeder; başarılıysa true döner.
     * IO iş parçacığında çağır.
     */
    fun tazele(context: Context): Boolean {
        return sor(context, BuildConfig.AYAR_UCU)
    }

    /** Belirtilen ucu sorgular; geçerli JSON gelirse kaydeder ve true döner. */
    private fun sor(context: Context, uc: String): Boolean {
        // A malformed endpoint or a failed cast throws here, and the result is false before any
        // timeout is configured.
        val baglanti = try {
            URL(uc).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            null
        } ?: return false
        baglanti.apply {
            connectTimeout = ZAMAN_ASIMI_MS
            readTimeout = ZAMAN_ASIMI_MS
            setRequestProperty("Accept", "application/json")
        }
        return try {
            // A non-2xx status such as 404 returns false, and the finally block still disconnects.
            if (baglanti.responseCode !in 200..299) return false
            val govde = BufferedReader(InputStreamReader(baglanti.inputStream, Charsets.UTF_8)).use {
                it.readText()
            }
            val json = JSONObject(govde)
            val url = json.optString("url").trimEnd()
            if (url.isBlank() || !url.startsWith("https://")) return false
            // All keys go into one editor. The theme is written only if it starts with "#", so
            // otherwise the previously stored theme stays, while a missing "name" is saved as an
            // empty string.
            prefs(context).edit()
                .putString(ANAHTAR_ADRES, url)
                .putString(ANAHTAR_AD, json.optString("name"))
                .also { editor -> json.optString("theme").takeIf { it.startsWith("#") }?.let { editor.putString(ANAHTAR_TEMA, it) } }
                .apply()
            true
        } catch (_: Exception) {
            false
        } finally {
            baglanti.disconnect()
        }
    }
}
