/*
 * Drives the main Compose screen through the Phone helper and checks which texts show after start,
 * after a share of two files, after a pick that replaces them and after a back press. Each check
 * counts the nodes whose text contains a string, and a failed check prints phone.screen() so the
 * whole screen is visible.
 */
package com.selvenia.swiftdrop

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule launches nothing by itself; Phone(compose).boot() opens the activity before
     * each test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private lateinit var phone: Phone

    @Before fun boot() { phone = Phone(compose).boot() }

    @After fun close() = phone.close()

    /**
     * The file is filled with zeros, since only its size is shown.
     */
    private fun file(name: String, bytes: Int) = folder.newFile(name).apply { writeBytes(ByteArray(bytes)) }

    /**
     * With substring = true a text also matches when it is part of a longer label.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    private fun assertShows(vararg texts: String) = texts.forEach { assertTrue("\"$it\" not on\n${phone.screen()}", count(it) > 0) }

    private fun assertHides(vararg texts: String) = texts.forEach { assertEquals("\"$it\" on\n${phone.screen()}", 0, count(it)) }

    @Test fun startShowsHeaderReceivingCodeChooseFilesAndCodeEntry() {
        assertShows("SwiftDrop", "Från din enhet. Till deras.", "Din kod", "Välj filer och skicka", "Mottagarens kod")
        // Exactly one node accepts typed text, so the code entry is the only text field on the
        // start screen.
        assertEquals(1, compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
    }

    @Test fun shareOfTwoFilesListsBoth() {
        phone.share(listOf(file("semester.jpg", 1_500), file("rapport.pdf", 25_000)))
        // Sizes are shown in decimal kilobytes: 1,500 bytes show as 1.5 kB and 25,000 bytes as 25
        // kB.
        assertShows("2 valda filer", "semester.jpg", "1.5 kB", "rapport.pdf", "25 kB")
    }

    @Test fun pickingAFileReplacesTheList() {
        phone.share(listOf(file("semester.jpg", 10), file("rapport.pdf", 10)))
        phone.tap("Byt fil")
        phone.pick(listOf(file("anteckning.txt", 10)))
        assertShows("Vald fil", "anteckning.txt")
        assertHides("semester.jpg", "rapport.pdf")
    }

    @Test fun backWithFilesChosenClearsThem() {
        phone.share(listOf(file("semester.jpg", 10)))
        phone.back()
        assertHides("semester.jpg", "Vald fil")
        assertShows("Välj filer och skicka")
        // Back clears the chosen files and must not finish the activity.
        assertTrue(!phone.activity.isFinishing)
    }
}
