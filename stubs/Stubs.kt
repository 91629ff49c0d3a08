// Installs, once the app is up, the stand-ins each test needs again (Robolectric resets providers per test).
package stubs

import android.provider.MediaStore
import org.robolectric.Robolectric

object Stubs {
    fun install() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }
}
