// Stand-in for the phone's system setup around the app (not part of the app). The app names no
// Application class, so this is android.app.Application plus what the phone would offer: the
// AndroidKeyStore provider, another app's shared files, MediaStore and NSD. robolectric.properties names it.
package stubs

import android.app.Application
import org.robolectric.Robolectric

class StandInApplication : Application() {
    override fun onCreate() {
        stubs.nsd.NsdManagerStandIn.reset()
        AndroidKeyStoreStandIn.install()
        Robolectric.setupContentProvider(SharedFilesProvider::class.java, SharedFilesProvider.AUTHORITY)
        Robolectric.setupContentProvider(stubs.media.MediaStoreStandIn::class.java, android.provider.MediaStore.AUTHORITY)
        super.onCreate()
    }
}
