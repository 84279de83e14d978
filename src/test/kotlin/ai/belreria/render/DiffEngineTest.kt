/*
 * Checks DiffEngine's line diff through diffFile: line kinds and numbering, grouping into hunks
 * with context, word spans inside paired lines, sentence splitting in prose mode, and allocation
 * on a large input. Each case compares results in the compact form built by rows, so a whole hunk
 * reads as one list of strings.
 */
package ai.belreria.render

import ai.belreria.render.diff.DiffEngine
import ai.belreria.render.diff.DiffEngine.Span
import java.lang.management.ManagementFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of [DiffEngine] the git pane's diff rests on, through [diffFile] where the ViewModel uses it. */
class DiffEngineTest {
    /** Each line as kind initial, old number, new number ("-" when absent). */
    private fun rows(d: DiffEngine.FileDiff) =
        d.hunks.flatMap { h -> h.lines.map { "${it.kind.name[0]}${it.oldNumber ?: "-"}${it.newNumber ?: "-"}" } }

    @Test
    fun linesAreEqualDeletedOrInsertedAndAMissingSideIsEmpty() {
        val d = diffFile("a\nb\nc\n", "a\nc\nd\n", prose = false)
        assertEquals(listOf("E11", "D2-", "E32", "I-3"), rows(d))
        assertEquals(1 to 1, d.added to d.removed)
        assertTrue(diffFile("same\n", "same\n", prose = false).isEmpty)
        // A null old side turns every new line into an insertion, and the last line counts even
        // without a trailing newline.
        assertEquals(listOf("I-1", "I-2"), rows(diffFile(null, "x\ny", prose = false)))
    }

    @Test
    fun hunksKeepThreeLinesOfContextAndFarChangesSplit() {
        val old = (1..20).map { "l$it" }
        val new = old.toMutableList().apply { this[1] = "X"; this[17] = "Y" }
        val d = diffFile(old.joinToString("\n"), new.joinToString("\n"), prose = false)
        assertEquals(listOf("@@ -1,5 +1,5 @@", "@@ -15,6 +15,6 @@"), d.hunks.map { it.header })
    }

    @Test
    fun pairedLinesMarkTheChangedWordsOnly() {
        val lines = diffFile("foo bar baz\n", "foo qux baz\n", prose = false).hunks.single().lines
        // Spans are end-exclusive offsets: 4 to 7 covers "bar" in the old line and "qux" in the
        // new one.
        assertEquals(listOf(listOf(Span(4, 7)), listOf(Span(4, 7))), lines.map { it.words })
        // camelCase parts are words of their own.
        assertEquals(listOf(Span(3, 6)) to listOf(Span(3, 6)), DiffEngine.wordSpans("fooBar", "fooBaz"))
        // Two deletions against one insertion are not paired.
        assertTrue(diffFile("a b\nc d\n", "a x\n", prose = false).hunks.single().lines.all { it.words.isEmpty() })
    }

    @Test
    fun proseModeDiffsLongLinesBySentence() {
        val old = "First sentence is long enough to matter here. Second sentence will change in the new text. " +
            "Third sentence closes the paragraph nicely."
        val new = old.replace("will change", "has changed")
        assertEquals(listOf("E11", "D2-", "I-2", "E33"), rows(diffFile(old, new, prose = true)))
        assertEquals(listOf("D1-", "I-1"), rows(diffFile(old, new, prose = false)))
    }

    @Test
    fun longFilesWithManyChangesDiffInBoundedMemory() {
        val old = (1..5000).map { "line $it" }
        // Indices 0, 3, … 4998 change, which is 1667 of the 5000 lines, each giving one removal
        // and one insertion.
        val new = old.mapIndexed { i, line -> if (i % 3 == 0) "$line changed" else line }
        val threads = ManagementFactory.getThreadMXBean() as com.sun.management.ThreadMXBean
        // Only this thread's allocations are counted, so the figure covers the diff run on it.
        val before = threads.getThreadAllocatedBytes(Thread.currentThread().id)
        val d = diffFile(old.joinToString("\n"), new.joinToString("\n"), prose = false)
        val allocated = threads.getThreadAllocatedBytes(Thread.currentThread().id) - before
        assertEquals(1667 to 1667, d.added to d.removed)
        // A full row of every diagonal per edit depth would take over 250 MB here.
        assertTrue("allocated $allocated bytes", allocated < 150_000_000)
    }
}
