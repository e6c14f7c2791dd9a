package com.seldaro.storage.database

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Builds the typed SQLite table of a collection from its `@Serializable` descriptor, and the SQL
 * and bound values [AppDatabase] runs against it.
 *
 * A table holds `doc_id` (the primary key), `doc_json` (the document without its `@list` fields,
 * with `id` set to the doc id) and one column per top-level field, which WHERE clauses use. Each
 * top-level list field (`@list`) lives in a child table `<table>__<field>` with one row per item.
 * Values are bound as strings; a null column value travels as [NULL_VALUE] and `NULLIF` turns it
 * back into SQL NULL.
 */
object SchemaGenerator {

    private const val NULL_VALUE = "\u001Fnull\u001F"
    private const val DOC_JSON = "doc_json"

    private val json = Json { ignoreUnknownKeys = true }

    data class ColumnDef(val fieldName: String, val columnName: String, val sqlType: String)

    data class ListDef(
        val tableName: String,
        val fieldName: String,
        val childTableName: String,
        val isPrimitiveList: Boolean,
    )

    data class TableSchema(
        val tableName: String,
        val columns: List<ColumnDef>,
        val lists: List<ListDef>,
        val createTableSqls: List<String>,
        val indexSqls: List<String>,
        val insertSql: String,
        val selectJsonSql: String,
    )

    fun getSchema(name: String, serializer: KSerializer<*>): TableSchema {
        val descriptor = serializer.descriptor
        val columns = mutableListOf(ColumnDef(DOC_JSON, DOC_JSON, "TEXT"))
        val lists = mutableListOf<ListDef>()
        if (descriptor.kind is StructureKind.CLASS || descriptor.kind is StructureKind.OBJECT ||
            descriptor.kind is PolymorphicKind
        ) {
            for (i in 0 until descriptor.elementsCount) {
                val field = descriptor.getElementName(i)
                val element = descriptor.getElementDescriptor(i)
                if (field == "id" || field == "_id" || field == DOC_JSON || field == "doc_id") continue
                if (element.kind == StructureKind.LIST) {
                    val item = element.getElementDescriptor(0)
                    lists += ListDef(name, field, "${name}__$field", item.kind is PrimitiveKind || item.kind == SerialKind.ENUM)
                } else {
                    columns += ColumnDef(field, field, sqlTypeOf(element))
                }
            }
        }
        // Documents are stamped with the tenant (TenantStamp) whether or not the class declares it.
        if (columns.none { it.columnName == TenantStamp.KEY }) {
            columns += ColumnDef(TenantStamp.KEY, TenantStamp.KEY, "TEXT")
        }

        val table = quote(name)
        val createTableSqls = mutableListOf(
            "CREATE TABLE IF NOT EXISTS $table (\"doc_id\" TEXT PRIMARY KEY NOT NULL, " +
                columns.joinToString(", ") { "${quote(it.columnName)} ${it.sqlType}" } + ")"
        )
        val indexSqls = mutableListOf<String>()
        for (column in columns) {
            if (column.columnName in INDEXED_FIELDS) {
                indexSqls += "CREATE INDEX IF NOT EXISTS ${quote("idx_${name}_${column.columnName}")} " +
                    "ON $table (${quote(column.columnName)})"
            }
        }
        for (list in lists) {
            createTableSqls += "CREATE TABLE IF NOT EXISTS ${quote(list.childTableName)} " +
                "(\"parent_id\" TEXT NOT NULL, \"position\" INTEGER NOT NULL, \"item\" TEXT, " +
                "PRIMARY KEY (\"parent_id\", \"position\"))"
        }
        val insertSql = "INSERT OR REPLACE INTO $table (\"doc_id\", " +
            columns.joinToString(", ") { quote(it.columnName) } + ") VALUES (?, " +
            columns.joinToString(", ") { "NULLIF(?, '$NULL_VALUE')" } + ")"
        return TableSchema(
            tableName = name,
            columns = columns,
            lists = lists,
            createTableSqls = createTableSqls,
            indexSqls = indexSqls,
            insertSql = insertSql,
            selectJsonSql = "SELECT \"$DOC_JSON\" FROM $table",
        )
    }

    private val INDEXED_FIELDS = setOf("businessId", "userId", TenantStamp.KEY)

    private fun sqlTypeOf(descriptor: SerialDescriptor): String = when (descriptor.kind) {
        PrimitiveKind.BOOLEAN, PrimitiveKind.BYTE, PrimitiveKind.SHORT, PrimitiveKind.INT,
        PrimitiveKind.LONG -> "INTEGER"
        PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> "REAL"
        else -> "TEXT"
    }

    private fun quote(identifier: String): String = "\"${identifier.replace("\"", "\"\"")}\""

    /** The values bound after the doc id in [TableSchema.insertSql], in column order. */
    fun extractValues(schema: TableSchema, docJson: String): List<String> {
        val obj = json.parseToJsonElement(docJson).jsonObject
        return schema.columns.map { column ->
            if (column.columnName == DOC_JSON) storedJson(schema, obj) else columnValue(obj[column.fieldName])
        }
    }

    /** The document as kept in `doc_json`: list fields removed (they live in child tables), `id` set. */
    private fun storedJson(schema: TableSchema, obj: JsonObject): String {
        val stored = obj.toMutableMap()
        for (list in schema.lists) {
            if (stored[list.fieldName] !is JsonNull) stored.remove(list.fieldName)
        }
        val id = (obj["_id"]?.takeIf { it !is JsonNull } ?: obj["id"]) as? JsonPrimitive
        if (id != null) stored["id"] = id
        return JsonObject(stored).toString()
    }

    private fun columnValue(element: JsonElement?): String = when (element) {
        null, JsonNull -> NULL_VALUE
        is JsonPrimitive -> element.booleanOrNull?.let { if (it) "1" else "0" }
            ?.takeIf { !element.isString } ?: element.content
        else -> element.toString()
    }

    /** For each `@list` field, the bound rows of [childInsertSql]: parent id, position, item. */
    fun extractListValues(schema: TableSchema, docId: String, docJson: String): Map<ListDef, List<List<String>>> {
        val obj = json.parseToJsonElement(docJson).jsonObject
        return schema.lists.associateWith { list ->
            val items = obj[list.fieldName] as? JsonArray ?: JsonArray(emptyList())
            items.mapIndexed { index, item ->
                val value = when {
                    item is JsonNull -> NULL_VALUE
                    list.isPrimitiveList && item is JsonPrimitive -> item.content
                    else -> item.toString()
                }
                listOf(docId, index.toString(), value)
            }
        }
    }

    fun childInsertSql(list: ListDef): String =
        "INSERT OR REPLACE INTO ${quote(list.childTableName)} (\"parent_id\", \"position\", \"item\") " +
            "VALUES (?, ?, NULLIF(?, '$NULL_VALUE'))"

    fun childDeleteSql(list: ListDef): String =
        "DELETE FROM ${quote(list.childTableName)} WHERE \"parent_id\" = ?"

    fun childSelectJsonSql(list: ListDef): String =
        "SELECT \"item\" FROM ${quote(list.childTableName)} WHERE \"parent_id\" = ? ORDER BY \"position\""

    fun escapeJsonString(value: String): String = JsonPrimitive(value).toString().let { it.substring(1, it.length - 1) }

    /** Puts each `@list` field's JSON array back into [parentJson]; a field stored as null stays null. */
    fun mergeListsIntoJson(parentJson: String, childValues: Map<String, String>): String {
        val obj = json.parseToJsonElement(parentJson).jsonObject.toMutableMap()
        for ((field, arrayJson) in childValues) {
            if (obj[field] is JsonNull) continue
            obj[field] = json.parseToJsonElement(arrayJson)
        }
        return JsonObject(obj).toString()
    }

    /** WHERE clause matching every entry of [query]; an empty query matches all rows. */
    fun buildAndWhere(query: Map<String, Any?>, schema: TableSchema): Pair<String, List<String>> =
        buildWhere(query, schema, " AND ")

    /** WHERE clause matching any entry of [query]; an empty query matches all rows. */
    fun buildOrWhere(query: Map<String, Any?>, schema: TableSchema): Pair<String, List<String>> =
        buildWhere(query, schema, " OR ")

    private fun buildWhere(query: Map<String, Any?>, schema: TableSchema, joiner: String): Pair<String, List<String>> {
        if (query.isEmpty()) return "1" to emptyList()
        val params = mutableListOf<String>()
        val clauses = query.map { (key, value) ->
            // "id"/"_id" is the doc id; a snake_case key such as "business_id" names the field
            // businessId; a field the table has no column for reads as NULL.
            val fields = schema.columns.filter { it.columnName != DOC_JSON }
            val match = fields.firstOrNull { it.columnName == key }
                ?: fields.firstOrNull { normalized(it.columnName) == normalized(key) }
            val column = when {
                key == "id" || key == "_id" -> "\"doc_id\""
                match != null -> quote(match.columnName)
                else -> "NULL"
            }
            when (value) {
                null -> "$column IS NULL"
                is Iterable<*> -> {
                    val values = value.filterNotNull()
                    val parts = mutableListOf<String>()
                    if (values.isNotEmpty()) {
                        parts += "$column IN (${values.joinToString(", ") { "?" }})"
                        values.forEach { params += paramOf(it) }
                    }
                    if (value.any { it == null }) parts += "$column IS NULL"
                    if (parts.isEmpty()) "0" else parts.joinToString(" OR ", "(", ")")
                }
                else -> {
                    params += paramOf(value)
                    "$column = ?"
                }
            }
        }
        return clauses.joinToString(joiner) to params
    }

    private fun normalized(name: String): String = name.replace("_", "").lowercase()

    private fun paramOf(value: Any): String = when (value) {
        is Boolean -> if (value) "1" else "0"
        is Enum<*> -> value.name
        else -> value.toString()
    }
}
