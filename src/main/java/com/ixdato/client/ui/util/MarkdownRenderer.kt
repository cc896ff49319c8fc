/*
 * Converts Markdown text to an HTML fragment, using one CommonMark parser and one renderer that
 * are built once and reused by every call.
 */
package com.ixdato.client.ui.util

import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/** Notice text (Markdown) to HTML for a WebView. */
object MarkdownRenderer {

    private val parser = Parser.builder().build()
    private val renderer = HtmlRenderer.builder().build()

    fun toHtml(markdown: String): String = renderer.render(parser.parse(markdown))
}
