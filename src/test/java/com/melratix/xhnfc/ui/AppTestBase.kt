/*
 * Base class for screen tests that launch MainActivity under Robolectric and drive it through
 * Compose semantics and the shadow NFC adapter. start sets up NFC and consent, then launches. tap
 * hands a tag to the reader callback, and settle polls the view model's private busy flag. Helpers
 * end in idle, so the main looper, snapshot state and Compose have caught up before the next
 * assertion. start must run before any helper that reads scenario.
 */
package com.melratix.xhnfc.ui

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melratix.xhnfc.MainActivity
import com.melratix.xhnfc.data.AppStorage
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * Reads a private field by reflection; the busy extension casts its value to AtomicBoolean.
 */
private val busyField = NfcViewModel::class.java.getDeclaredField("isHandlingTag").apply { isAccessible = true }

/** True while the view model is still working on a tag. */
val NfcViewModel.busy: Boolean get() = (busyField.get(this) as AtomicBoolean).get()

/** The same stand-in tag seen with another UID, i.e. another physical tag of the same content. */
fun Tag.withId(n: Int): Tag =
    Tag(byteArrayOf(n.toByte(), 1, 2, 3, 4, 5, 6), techCodeList, techCodeList.map { getTechExtras(it) }.toTypedArray(), serviceHandle, 7L, tagService)

/** Starts MainActivity as a user would and presents stand-in tags through the reader-mode callback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1600dp")
abstract class AppTestBase {
    // An empty rule, since the activity is launched by ActivityScenario rather than by the rule.
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    // With nfc false, the hardware is marked absent and the adapter is not touched; nfcOn only
    // applies when NFC exists. agreed stores privacy consent before launch, so the activity does
    // not start on the agreement dialog.
    fun start(intent: Intent? = null, agreed: Boolean = true, nfc: Boolean = true, nfcOn: Boolean = true) {
        ShadowNfcAdapter.setNfcHardwareExists(nfc)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfc)
        if (nfc) shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn)
        if (agreed) AppStorage(app).savePrivacyAgreementAccepted()
        scenario = ActivityScenario.launch(intent ?: Intent(app, MainActivity::class.java))
        idle()
    }

    /** Work left queued on the main looper would be dropped by the next test's reset and stall Compose there. */
    @After fun close() {
        // Only closes when start ran, so a test that never launched still tears down.
        if (::scenario.isInitialized) scenario.close()
        // Drains queued work after closing.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun restart() {
        // Relaunches with the plain launch intent. Nothing here clears AppStorage, so tests can
        // check what persists across a restart.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        idle()
    }

    fun activity(): MainActivity {
        lateinit var result: MainActivity
        // Under Robolectric onActivity runs on the test's main thread before returning, so result
        // is set by the return.
        scenario.onActivity { result = it }
        return result
    }

    // With the activity as owner, the provider returns the model already held in the activity's
    // store rather than a new one.
    fun vm(): NfcViewModel = activity().let { ViewModelProvider(it, NfcViewModel.factory(it.application))[NfcViewModel::class.java] }

    /** Presents [tag] through the reader-mode callback and waits until the view model has finished with it. */
    fun tap(tag: Tag) {
        // The shadow adapter delivers the tag to the reader-mode callback the activity registered.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag)
        settle()
    }

    fun settle() {
        val model = vm()
        // Only waits for the busy flag; anything the model posts afterwards is drained by the idle
        // that until runs at the end.
        until { !model.busy }
    }

    /** Runs the main looper until [check] holds (Compose's waitUntil does not run work posted from other threads). */
    fun until(check: () -> Boolean) {
        // A 10 s deadline. Each round drains the main looper before checking, so results posted
        // from background threads are applied first.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) break
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within 10 s")
            // Gives background threads time to post their results.
            Thread.sleep(10)
        }
        // A final full idle, so Compose reflects the state that check saw.
        idle()
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // Pushes snapshot writes made outside composition, so recomposition sees them before
        // waitForIdle.
        Snapshot.sendApplyNotifications()
        rule.waitForIdle()
    }

    fun click(text: String, substring: Boolean = false) {
        val node = rule.onNodeWithText(text, substring)
        // performScrollTo throws AssertionError for a node with no scrollable parent; such nodes
        // are clicked where they are.
        try { node.performScrollTo() } catch (_: AssertionError) { }
        node.performClick()
        idle()
    }

    // Finds an editable node whose text includes label, which is how a text field is located by
    // its label.
    fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    // Returns false when nothing matches instead of failing the way an assertion would.
    fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = until { shown(text, substring) }

    fun <T : View> views(type: Class<T>): List<T> {
        val manager = WindowManagerGlobal.getInstance()
        // Depth-first walk that lists a view before its children.
        fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        // Covers every window root, so views in dialogs and other windows are found as well as in
        // the activity.
        return manager.viewRootNames.flatMap { walk(manager.getRootView(it)) }.filterIsInstance(type)
    }

    // Builds a one-record URI message for the fakes.
    fun uri(value: String) = NdefMessage(arrayOf(NdefRecord.createUri(value)))
}
