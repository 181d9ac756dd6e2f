/*
 * Tests the forum launcher against a local settings endpoint that `Sunucu` starts on first use.
 * Each test sets the response body and status on `Sunucu`, then opens `AcilisActivity` through the
 * `acilis` and `tarayiciya` helpers. It checks the browser intent, the dialog, or what
 * `ForumAyari` has stored. `ImzaliPaketYoneticisi` stands in for the package manager's signature
 * check, so a `Token` can be matched for the notification-service test. `Sunucu.kod` and
 * `Sunucu.govde` are shared across tests, and only `govde` is reset before each one.
 */
package space.norlelix.forum

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.*
import android.content.pm.*
import android.graphics.Color
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent.EXTRA_TOOLBAR_COLOR
import androidx.browser.trusted.*
import androidx.core.app.NotificationCompat
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

/** Ayar ucu; govde null ise cevapsız kapatır. */
object Sunucu {
    // HTTP status for the next responses; it stays at whatever the last test set.
    var kod = 200
    var govde: String? = null

    init {
        // Port 0 lets the system pick a free port, which is then read back from `s.address`.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/forum/adres") { t ->
            govde?.toByteArray()?.let { t.sendResponseHeaders(kod, it.size.toLong()); t.responseBody.write(it) }
            t.close()
        }
        s.start()
        // Publishes the endpoint URL through the `forum.ayarUcu` system property.
        System.setProperty("forum.ayarUcu", "http://127.0.0.1:${s.address.port}/forum/adres")
    }

    // The default theme equals `renk` in `ForumTest`, so default responses should yield that
    // toolbar color.
    fun json(url: String, tema: String = "#102030") = """{"url":"$url","name":"Ad","theme":"$tema"}"""
}

/** Token.matches'e imzayı signingInfo'dan cevaplar. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ImzaliPaketYoneticisi : ShadowApplicationPackageManager() {
    /**
     * Ignores `tur`. It answers true if the SHA-256 digest of any signer's bytes equals
     * `sertifika`.
     */
    @Implementation
    protected fun hasSigningCertificate(paket: String, sertifika: ByteArray, tur: Int) =
        getPackageInfo(paket, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo!!.apkContentsSigners
            .any { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).contentEquals(sertifika) }
}

@RunWith(RobolectricTestRunner::class)
class ForumTest {
    private val app = RuntimeEnvironment.getApplication()
    private val forum = Uri.parse("https://forum.example/")
    private val renk = Color.parseColor("#102030")

    /**
     * Touching `Sunucu` here also starts the server before any activity is opened.
     */
    @Before fun hazirla() { Sunucu.govde = Sunucu.json("$forum") }

    /**
     * Stored address, name and theme color, compared as one list.
     */
    private fun kayit() = listOf(ForumAyari.adres(app), ForumAyari.ad(app), ForumAyari.temaRengi(app))

    /**
     * After opening, the browser intent should carry the forum URI and theme color, and the
     * activity should stay open. A pause and resume, as when returning from the browser, should
     * finish it.
     */
    @Test fun forumAyarlardakiAdresVeRenkleAcilirDonunceAcilisKapanir() {
        val c = acilis()
        val giden = tarayiciya(c)!!
        assertEquals(listOf("$forum", "Ad", renk), kayit())
        assertEquals(forum, giden.data)
        assertEquals(renk, giden.getIntExtra(EXTRA_TOOLBAR_COLOR, 0))
        assertFalse(c.get().isFinishing)
        assertTrue(c.pause().resume().get().isFinishing)
    }

    /**
     * A VIEW intent's link is expected to be opened instead of the stored forum address.
     */
    @Test fun baglantiSaklananAdresinYerineAcilir() {
        val link = Uri.parse("https://forum.example/konu/7")
        assertEquals(link, tarayiciya(acilis(Intent(Intent.ACTION_VIEW, link)))!!.data)
    }

    /**
     * A null body makes the fetch fail, so a dialog appears and no browser intent is sent. The
     * positive button is pressed only after the body is valid again.
     */
    @Test fun ayarAlinamazsaDiyalogTekrarDenerYaDaKapatir() {
        Sunucu.govde = null
        val c = acilis()
        assertNull(tarayiciya(c))
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Forum adresine ulasilamadi", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        Sunucu.govde = Sunucu.json("$forum")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(forum, tarayiciya(c)!!.data)

        Sunucu.govde = null
        val b = acilis()
        tarayiciya(b)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Finishing after the negative button is awaited rather than asserted at once.
        bekle { b.get().isFinishing }
    }

    @Test fun bildirimIzniOnceSorulurReddedilseDeForumAcilir() {
        val c = acilis()
        assertEquals(forum, tarayiciya(c, PackageManager.PERMISSION_DENIED)!!.data)
        // The notification permission request must have been made even though it was denied.
        assertEquals(POST_NOTIFICATIONS, shadowOf(c.get()).lastRequestedPermission.requestedPermissions[0])
    }

    @Test @Config(shadows = [ImzaliPaketYoneticisi::class])
    fun tarayicininBildirimiServisleGosterilir() {
        val pm = app.packageManager
        shadowOf(pm).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        // Registers this package as the verified provider so the connection pool will bind to it.
        SharedPreferencesTokenStore(app).setVerifiedProvider(app.packageName, pm)
        val servis = Robolectric.setupService(BildirimServisi::class.java).onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BildirimServisi::class.java), servis)
        val baglanti = TrustedWebActivityServiceConnectionPool.create(app)
            .connect(forum, setOf(Token.create(app.packageName, pm)!!), Runnable::run)
        bekle { baglanti.isDone }
        assertEquals(R.drawable.ic_bildirim, baglanti.get().smallIconId)
        assertTrue(baglanti.get().notify("f", 1, NotificationCompat.Builder(app, "f").build(), "Forum"))
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test fun ayarKurallari() {
        val once = kayit()
        for ((kod, govde) in listOf(500 to Sunucu.json("https://b.example/"), 200 to "json degil",
                200 to Sunucu.json("http://b.example/"))) {
            // All three cases fail: a 500 status, a non-JSON body, and an `http` URL. The loop
            // ends with `kod` back at 200.
            Sunucu.kod = kod
            Sunucu.govde = govde
            assertFalse(ForumAyari.tazele(app))
        }
        // Failed refreshes must leave the earlier stored values untouched.
        assertEquals(once, kayit())

        // Expects `"mavi"` to give `renk` and `"#olmaz"` to give the `#1E5AA8` color.
        for ((tema, beklenen) in listOf("#102030" to renk, "mavi" to renk, "#olmaz" to Color.parseColor("#1E5AA8"))) {
            Sunucu.govde = Sunucu.json("$forum", tema)
            assertTrue(ForumAyari.tazele(app))
            assertEquals(beklenen, ForumAyari.temaRengi(app))
        }
    }
}
