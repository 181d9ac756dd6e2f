/*
 * Opens the forum in a Trusted Web Activity once the forum settings have been refreshed. On
 * create, ForumAyari.tazele runs on the IO dispatcher with a time limit. If it fails, a dialog
 * that cannot be dismissed offers a retry or closes the activity. If it succeeds, the notification
 * permission may be requested first, and baslat then builds a themed TWA intent for an incoming
 * https link or the stored address. The two flags keep the refresh and the launch from running
 * twice, and onResume closes the activity once the launch has begun.
 */
package space.norlelix.forum

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.trusted.TrustedWebActivityIntentBuilder
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore
import com.google.androidbrowserhelper.trusted.TwaLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Açılış ekranı: forum ayarını tazeler, sonra forumu TWA ile açar. */
class AcilisActivity : AppCompatActivity() {

    /**
     * Set when baslat begins. It blocks a second launch, makes yapilandirVeBaslat a no-op, and
     * tells onResume to finish the activity.
     */
    private var baslatildi = false
    /**
     * True only while a refresh is in flight, so a repeated call cannot start a parallel refresh.
     */
    private var yapilandirmaKontrolEdiliyor = false
    private lateinit var launcher: TwaLauncher

    // Bildirim izni verilince sekmeyi de o anda aç; reddedilse de açılış akışı tıkanmasın.
    private val bildirimIzni =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { baslat() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        yapilandirVeBaslat()
    }

    private fun yapilandirVeBaslat() {
        if (baslatildi || yapilandirmaKontrolEdiliyor) return
        yapilandirmaKontrolEdiliyor = true

        lifecycleScope.launch {
            // A timeout gives null, and the elvis turns it into false, so a slow fetch is handled
            // the same way as a failed one.
            val yapilandirildi = withTimeoutOrNull(3_500L) {
                withContext(Dispatchers.IO) { ForumAyari.tazele(this@AcilisActivity) }
            } ?: false

            // Cleared before the dialog can appear, so that its "Tekrar dene" button can start a
            // new refresh through yapilandirVeBaslat.
            yapilandirmaKontrolEdiliyor = false
            if (!yapilandirildi) {
                baglantiHatasiGoster()
                return@launch
            }

            // The permission callback calls baslat whatever the user answers, so the launch still
            // happens after a denial.
            if (bildirimIzniGerekli()) {
                bildirimIzni.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                baslat()
            }
        }
    }

    private fun baglantiHatasiGoster() {
        // The refresh can complete after the activity has begun finishing; no dialog is built in
        // that case.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle("Forum adresine ulasilamadi")
            .setMessage("Baglantinizi kontrol edip tekrar deneyin.")
            .setPositiveButton("Tekrar dene") { _, _ -> yapilandirVeBaslat() }
            .setNegativeButton("Kapat") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * Below Android 13 (TIRAMISU) notifications need no runtime permission, so this is false there
     * whatever the grant state.
     */
    private fun bildirimIzniGerekli(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED

    private fun baslat() {
        if (baslatildi) return
        baslatildi = true

        val temaRengi = ForumAyari.temaRengi(this)

        // Çubukları forumun tema renginde tut.
        val renkli = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(temaRengi)
            .setNavigationBarColor(temaRengi)
            .setNavigationBarDividerColor(temaRengi)
            .build()

        // An incoming link is used only if its scheme is exactly https; an http deep link, for
        // example, falls back to the saved forum address.
        val gelen = intent?.data?.takeIf { it.scheme == "https" }
            ?: Uri.parse(ForumAyari.adres(this))

        val builder = TrustedWebActivityIntentBuilder(gelen)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .setDefaultColorSchemeParams(renkli)

        // Kept in a field so onDestroy can release it after the launch.
        launcher = TwaLauncher(this)
        // Bildirim servisinin delegasyonu için sağlayıcıyı önceden doğrula.
        launcher.providerPackage?.let { pkg ->
            SharedPreferencesTokenStore(this).setVerifiedProvider(pkg, packageManager)
        }
        launcher.launch(builder, null, null)
    }

    override fun onResume() {
        super.onResume()
        // TWA açıldıktan sonra bu etkinliğe dönülürse kapat.
        if (baslatildi) finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // launcher is assigned only inside baslat, so an activity closed from the error dialog has
        // nothing to destroy.
        if (::launcher.isInitialized) launcher.destroy()
    }
}
