// Starts the stand-in servers (StubServer) for the test JVM: surefire's JUnit listener, so it runs in the
// system class loader, outside Robolectric's sandboxes, for every test run and for the launcher.
package stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StubServerListener : RunListener() {
    override fun testRunStarted(description: Description?) = StubServer.start()
}
