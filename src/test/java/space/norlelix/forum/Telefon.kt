/*
 * Shared helpers open `AcilisActivity` under Robolectric and wait, polling the main looper, until
 * it either starts a browser intent or shows a dialog. Permission requests met along the way are
 * answered with a chosen result. `Telefon` uses the same helpers to print what a launch produced,
 * optionally with a link from the `forum.link` property.
 */
package space.norlelix.forum

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

fun bekle(kosul: () -> Boolean) {
    // Runs up to 500 rounds of about 10 ms each, roughly 5 s in total. Idling the looper runs
    // posted main-thread work, and the sleep lets background work proceed.
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (kosul()) return; Thread.sleep(10) }
    error("5 sn doldu")
}

/**
 * `setup()` takes the activity through create, start and resume.
 */
fun acilis(intent: Intent? = null) = Robolectric.buildActivity(AcilisActivity::class.java, intent).setup()

/** İzni `izin` ile cevaplar; tarayıcıya gideni, diyalogda null döner. */
fun tarayiciya(c: ActivityController<AcilisActivity>, izin: Int = PackageManager.PERMISSION_GRANTED): Intent? {
    val s = shadowOf(c.get())
    var giden: Intent? = null
    bekle {
        giden = s.nextStartedActivity
        // A permission-request intent is answered with `izin` and then dropped, so waiting
        // continues for the real outcome.
        if (giden?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) s.lastRequestedPermission.let {
            c.get().onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(izin))
            giden = null
        }
        // Stops on the first started activity, or once any dialog is showing.
        giden != null || ShadowDialog.getLatestDialog()?.isShowing == true
    }
    return giden
}

/** Örnek: telefon gibi açar, izni verir, dönenleri yazar. */
@RunWith(RobolectricTestRunner::class)
class Telefon {
    @Test fun ac() {
        // Without `forum.link`, the activity opens with no intent.
        val c = acilis(System.getProperty("forum.link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
        val giden = tarayiciya(c)
        // Masking with `0xFFFFFF` keeps the RGB part, so the color prints as six hex digits.
        println(giden?.let { "Tarayici: %s #%06X".format(it.data, it.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0) and 0xFFFFFF) }
            ?: ShadowDialog.getLatestDialog().run { "Diyalog: " + findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text })
        println("Geri donunce kapandi: " + c.pause().resume().get().isFinishing)
    }
}
