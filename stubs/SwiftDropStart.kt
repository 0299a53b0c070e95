// The start (not part of the app): boots the real MainActivity under Robolectric through Phone and
// reads typed commands on standard input. Run by stubs/start; does nothing unless -Dswiftdrop.start=true,
// and its name keeps it out of surefire's default includes.
package stubs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwiftDropStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // Without the property the method returns at once, so JUnit reports the test as passed
        // rather than skipped.
        if (System.getProperty("swiftdrop.start") != "true") return
        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "stdin") {
            System.`in`.bufferedReader().forEachLine(commands::put)
            commands.put("quit")
        }
        val phone = Phone(compose).boot()
        println("SwiftDrop is running. Received files land in: ${phone.receivedFilesFolder}")
        println("Commands: screen | tap TEXT | type TEXT | share FILE... | pick FILE... | back | wait SECONDS | quit")
        print(phone.screen())
        while (true) {
            val line = commands.poll(50, TimeUnit.MILLISECONDS)?.trim()
            // tick runs even when no line has arrived. About every 50 ms the looper, the services
            // and Compose catch up with real time while nothing is typed.
            phone.tick()
            if (line.isNullOrEmpty()) continue
            println("> $line")
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "screen" -> print(phone.screen())
                    "tap" -> phone.tap(argument)
                    "type" -> phone.type(argument)
                    "share" -> phone.share(files(argument))
                    "pick" -> phone.pick(files(argument))
                    "back" -> phone.back()
                    "wait" -> {
                        val end = System.nanoTime() + (argument.toDouble() * 1e9).toLong()
                        while (System.nanoTime() < end) {
                            Thread.sleep(20)
                            phone.tick()
                        }
                        phone.settle()
                    }
                    "quit" -> break
                    else -> println("unknown command: $command")
                }
            } catch (e: Exception) {
                println("failed: ${e.message ?: e}")
            }
            if (phone.activity.isFinishing) {
                println("The app has closed.")
                break
            }
        }
        phone.close()
    }

    private fun files(argument: String): List<File> {
        val files = argument.split(Regex("\\s+")).filter(String::isNotEmpty).map { File(it).let { f -> if (f.isAbsolute) f else File(System.getProperty("swiftdrop.cwd", "."), it) } }
        require(files.isNotEmpty()) { "name at least one file" }
        files.firstOrNull { !it.isFile }?.let { throw IllegalArgumentException("no such file: $it") }
        return files
    }
}
