/*
 * Shared helpers for parsing SIS pages: query-string splitting, a login check, and conversion of
 * HTML tables into maps. parseDataTable reads rows keyed by header, parseKeyValueTableDom reads
 * two-column rows into key-to-cell maps, and parseKeyValueTable reduces those cells to text.
 */
package soldafen.sis

import java.net.URI
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Splits on & and then on =, so "a=1&b=2" gives {a=1, b=2}; a pair without = throws, text after a
 * second = is dropped, and a repeated key keeps its last value.
 */
fun splitGetParams(params: String): Map<String, String> =
    params.split("&").associate { it.split("=").let { l -> l[0] to l[1] } }

/**
 * URI.query is the decoded query part, and a URL with no query gives null, which the non-null
 * parameter rejects.
 */
fun splitUrlGetParams(url: String): Map<String, String> =
    splitGetParams(URI(url).query)

/**
 * A page counts as logged in when it has no #flogin element.
 */
fun isAuthenticated(doc: Document): Boolean = (
        doc.select("#flogin").size == 0)

fun parseDataTable(table: Element): List<Map<String, String?>> {
    // Header cells come from the first row marked head2 or head1.
    val headers = table.selectFirst(".head2,.head1").select("td").map { it.text() }
    return table.select(".row1,.row2").map { row ->
        headers.mapIndexed { i, s ->
            s to row.children()[i].text().takeIf { it.isNotBlank() }
        }.toMap()
    }
}

fun parseKeyValueTableDom(table: Element): Map<String, Element?> {
    // The counter is shared across the whole table and never reset, so keys A, blank, B, blank
    // become A, A__2, B, B__3.
    var nullCounter = 1
    var lastKey = ""
    return table.select("tr").associate { row ->
        var key = row.child(0).text()
        // rows without a key continue the previous key with a numbered suffix
        if (key.isBlank()) {
            nullCounter++
            key = "${lastKey}__$nullCounter"
        } else {
            lastKey = key
        }
        // A row with a single cell maps its key to null.
        key to row.children().getOrNull(1)
    }
}

fun parseKeyValueTable(table: Element): Map<String, String?> {
    val map = parseKeyValueTableDom(table)
    return map.mapValues { (_, value) ->
        value?.text()?.takeIf { it.isNotBlank() }
    }
}

/**
 * Throws when the href has no kod parameter.
 */
fun getKodFromLink(link: Element): String =
    splitUrlGetParams(link.attr("href"))["kod"]!!
