// Stand-in for the phone and its user (not part of the app): boots the real MainActivity under
// Robolectric, keeps its main looper and services running, and does what a person would do:
// read the screen, tap, type, share files from another app, answer the document picker, press Back.
package stubs

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.selvenia.swiftdrop.MainActivity
import com.selvenia.swiftdrop.TransferRuntime
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class Phone(private val compose: ComposeTestRule) {
    val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
    private var startId = 0
    private var clock = System.nanoTime()
    private var toastsSeen = 0

    /** Where received files land (MediaStore Downloads, as the app writes them on Android 10+). */
    val receivedFilesFolder: File get() = File(stubs.media.MediaStoreStandIn.folder, Environment.DIRECTORY_DOWNLOADS + "/PeerHopper")

    /** Launches the app from the launcher; notifications are allowed, as after the user's first answer. */
    fun boot(): Phone {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        settle()
        return this
    }

    /** Another app shares the files: a new intent reaches the running (singleTask) activity. */
    fun share(files: List<File>) {
        val uris = files.map(SharedFilesProvider::uriOf)
        val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        intent.type = uris.map(app.contentResolver::getType).distinct().singleOrNull() ?: "*/*"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        controller.newIntent(intent.setClass(app, MainActivity::class.java))
        settle()
    }

    /** The document picker the app opened and the user has not answered yet, if any. */
    private val picker: Intent? get() =
        shadowOf(activity).peekNextStartedActivityForResult()?.intent?.takeIf { it.action == Intent.ACTION_OPEN_DOCUMENT }

    /** The user chooses the files in the open document picker. */
    fun pick(files: List<File>) {
        val request = picker ?: error("no document picker is open")
        val uris = files.map(SharedFilesProvider::uriOf)
        val result = Intent().setData(uris.first()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        if (request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            result.clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        } else require(uris.size == 1) { "this picker takes one file" }
        shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        settle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    fun tap(text: String) {
        val clickable = hasClickAction()
        // A button whose only text is TEXT comes before a card that merely contains it (a nearby device's "Skicka").
        val only = SemanticsMatcher("only text is \"$text\"") { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(text) }
        val matchers = listOf(only and clickable, hasText(text) and clickable, hasContentDescription(text) and clickable,
            hasText(text, substring = true, ignoreCase = true) and clickable, hasText(text, substring = true, ignoreCase = true))
        val matcher = matchers.firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes(false).isNotEmpty() }
            ?: matchers.firstOrNull { scrollTo(it) } ?: error("nothing called \"$text\" on the screen")
        compose.onAllNodes(matcher).onFirst().performClick()
        settle()
    }

    fun type(text: String) {
        val fields = listOf(hasSetTextAction() and isFocused(), hasSetTextAction())
            .firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes(false).isNotEmpty() || scrollTo(it) } ?: error("no text field on the screen")
        compose.onAllNodes(fields).onFirst().performTextInput(text)
        settle()
    }

    /** Scrolls the screen's list until a node matching [matcher] shows, as a person would. */
    private fun scrollTo(matcher: SemanticsMatcher): Boolean = runCatching {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
        compose.onAllNodes(matcher).fetchSemanticsNodes(false).isNotEmpty()
    }.getOrDefault(false)

    /** Lets the main looper, the app's services and Compose catch up with real time. */
    fun tick() {
        val ms = (System.nanoTime() - clock) / 1_000_000
        if (ms <= 0) return
        clock += ms * 1_000_000
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        runServices()
        compose.mainClock.advanceTimeBy(ms)
    }

    fun settle() {
        tick()
        compose.waitForIdle()
        runServices()
    }

    /** Android runs started services; Robolectric only records them. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val service = services.getOrPut(intent.component!!) {
                Robolectric.buildService(app.classLoader.loadClass(intent.component!!.className) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component)?.destroy()
        }
    }

    fun screen(): String = buildString {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(false).forEachIndexed { index, root ->
            appendLine(if (index == 0) "-- screen --" else "-- dialog --")
            describe(root)
        }
        if (picker != null) appendLine("-- document picker is open (answer: pick FILE) --")
        // Another app the phone opened (e.g. a viewer for "open file"): what it got and could read.
        generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().filter { it.action == Intent.ACTION_VIEW }.forEach { view ->
            val read = runCatching { app.contentResolver.openInputStream(view.data!!)!!.use { "${it.copyTo(java.io.OutputStream.nullOutputStream())} bytes readable" } }.getOrElse { "not readable: $it" }
            appendLine("-- another app opens ${view.data} (${view.type}): $read --")
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        if (notifications.isNotEmpty()) appendLine("-- notifications --")
        notifications.forEach { appendLine("  " + describe(it)) }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            appendLine("-- toast --\n  ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun StringBuilder.describe(node: SemanticsNode) {
        // Items a lazy list keeps for reuse or composes ahead are not on the screen.
        if (node.layoutInfo.isDeactivated || !node.layoutInfo.isPlaced) return
        val config = node.config
        val text = listOfNotNull(
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        ).joinToString(" ")
        val value = config.getOrNull(SemanticsProperties.EditableText)?.text
        val role = config.getOrNull(SemanticsProperties.Role)
        val progress = config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)
        val kind = when {
            value != null -> "field"
            config.contains(SemanticsActions.OnClick) -> if (role == null || role == Role.Button) "button" else role.toString().lowercase()
            progress != null -> "progress"
            role == Role.Image -> "image"
            else -> "text"
        }
        val details = listOfNotNull(
            value?.let { "= \"$it\"" },
            progress?.let { if (it.range.endInclusive > it.range.start) "${(100 * (it.current - it.range.start) / (it.range.endInclusive - it.range.start)).toInt()} %" else "busy" },
            "(disabled)".takeIf { config.contains(SemanticsProperties.Disabled) },
        )
        if (text.isNotBlank() || value != null || progress != null) appendLine("  $kind ${if (text.isBlank()) "" else "\"$text\""} ${details.joinToString(" ")}".trimEnd())
        config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.takeIf { it.value() < it.maxValue() }?.let { appendLine("  (more below: the screen scrolls to what you tap)") }
        node.children.forEach { describe(it) }
    }

    private fun describe(notification: Notification): String {
        val extras = notification.extras
        val max = extras.getInt(Notification.EXTRA_PROGRESS_MAX)
        val progress = when {
            extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) -> " [busy]"
            max > 0 -> " [${100 * extras.getInt(Notification.EXTRA_PROGRESS) / max} %]"
            else -> ""
        }
        return "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}$progress"
    }

    /** Closes the app. Each test is a new process on Android, so the process-wide runtime goes too. */
    fun close() {
        if (!activity.isDestroyed) {
            activity.finish()
            controller.pause().stop().destroy()
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        services.values.forEach { it.destroy() }
        services.clear()
        TransferRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
