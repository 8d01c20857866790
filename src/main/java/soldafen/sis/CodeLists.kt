/*
 * Reads code lists and local faculties from SIS pages through SisClient, turning HTML tables into
 * rows that map column names to cell text. A code list request needs a KEY read from the index
 * page first, so each getCodeList call fetches two pages.
 */
package soldafen.sis

/**
 * Takes the KEY query parameter from the href of the #hint_ciselniky link; the !! throws if that
 * parameter is absent.
 */
fun getCodeListsKey(client: SisClient): String {
    val url = client.getPage("index.php").select("#hint_ciselniky").attr("href")
    return splitUrlGetParams(url)["KEY"]!!
}

fun getCodeList(client: SisClient, listId: Int): List<Map<String, String?>> {
    val table = client.getPage(
        "ciselniky/index.php", mapOf(
            "KEY" to getCodeListsKey(client),
            "SERIAL" to "",
            "count" to "-1",
            "id_ciselnik" to listId.toString(),
            "akce" to "cis_v_data_kf",
        )
    ).selectFirst(".hp_table_ordered")
    // Header texts come from the th cells of the head row, and each row must have at least as many
    // cells as there are headers.
    val headers = table.select(".row_head > th").map { it.text() }
    // Each row maps a header to the cell at the same position, and blank cells become null;
    // repeated header names keep only the last column.
    return table.select(".row1,.row2").map { row ->
        headers.mapIndexed { i, s ->
            s to row.children()[i].text().takeIf { it.isNotBlank() }
        }.toMap()
    }
}

fun getLocalFaculties(client: SisClient): List<LocalFaculty> {
    val element = client.getPage("rozvrhng/roz_nastaveni.php")
        .selectFirst("#setFakForm table")
    return parseDataTable(element)
        .map { LocalFaculty(it["Kód"]!!, it["Název"]!!, it["Fakulta"]) }
        .filter { it.id != "11000" }
}
