package com.zallaro.remote.ui.components

import com.zallaro.remote.ui.components.MarkdownSourcePart.DisplayMath
import com.zallaro.remote.ui.components.MarkdownSourcePart.Markdown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownMathTest {
    @Test
    fun displayMathSplitsTheSourceAndInlineMathBecomesPlaceholders() {
        val prepared = prepareMarkdownMath("Let ${'$'}x^2${'$'} grow:\n\n$$\n\\sum_i x_i\n$$\nafter")
        val first = prepared.parts[0] as Markdown
        assertEquals(listOf("x^2"), prepared.inlineMath.values.toList())
        assertTrue(containsInlineMath(first.source, prepared.inlineMath))
        assertEquals(DisplayMath("\\sum_i x_i", "$$\n\\sum_i x_i\n$$"), prepared.parts[1])
        assertEquals(Markdown("\nafter"), prepared.parts[2])
    }

    @Test
    fun codePricesAndEscapesStayText() {
        val source = "\\\$a\$ costs \$5 and \$10 `\$b\$`\n```\n\$\$c\$\$\n```\n"
        val prepared = prepareMarkdownMath(source)
        assertEquals(listOf(Markdown(source)), prepared.parts)
        assertTrue(prepared.inlineMath.isEmpty())
        assertFalse(containsInlineMath(source, prepared.inlineMath))
    }
}

class DimToastStateTest {
    @Test
    fun aLateDismissKeepsTheNewerToast() {
        val state = DimToastState()
        state.show("first")
        val first = state.current!!
        state.show("second", DimSnackbarVariant.Destructive)
        state.dismiss(first.id)
        assertEquals(DimToastItem(2, "second", DimSnackbarVariant.Destructive), state.current)
        state.dismiss(2)
        assertNull(state.current)
        assertThrows(IllegalArgumentException::class.java) { state.show(" ") }
    }
}
