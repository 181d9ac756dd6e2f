package space.norlelix.forum

import com.google.androidbrowserhelper.trusted.DelegationService

/** TWA bildirim delegasyon servisi; işi DelegationService yapar. */
class BildirimServisi : DelegationService()
