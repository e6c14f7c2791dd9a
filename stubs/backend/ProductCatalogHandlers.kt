// Stand-in for the maker's backend server, which can't be had: the product-catalogue endpoints whose reply the
// generic CRUD in Store.kt doesn't give in the shape the SDK's inventory and variant networks decode, or whose
// values the backend computes: the product list paged from page 0 without blacklisted products, a product update
// answered as `{product, price}`, a blacklist that marks the product, and bulk variant creation (one variant a
// combination of the groups' values, as ProductVariantHandler.generateCombinations builds them).
package stubs.backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ProductCatalogHandlers {
    private const val PRODUCTS = "/api/inventory/product"
    private const val PRICES = "/api/inventory/productPrice"
    private const val VARIANTS = "/api/inventory/variant"
    private const val GROUPS = "/api/inventory/variantGroup"

    fun route(c: Call): Resp? {
        if (c.method != "POST") return null
        val b = c.body
        return when (c.path) {
            "$PRODUCTS/RETRIEVE_PRODUCT" -> products(b)
            "$PRODUCTS/UPDATE_PRODUCT" -> {
                val product = merge(product(b.str("id")), JsonObject(b.filterValues { it !is JsonNull }))
                ok(j("product" to product, "price" to Db.byId(PRICES, product.str("productPriceId"))), "Updated")
            }
            "$PRODUCTS/BLACKLIST_PRODUCT" -> ok(merge(product(b.str("productId")), j("isBlacklisted" to 1)), "Blacklisted")
            "$VARIANTS/BULK_CREATE_VARIANT" -> bulkVariants(b)
            else -> null
        }
    }

    private fun notFound(what: String, id: String): Nothing = fail(404, "not_found", "No $what $id")

    private fun product(id: String): Rec = Db.byId(PRODUCTS, id) ?: notFound("product", id)

    /** The business's products (of the store, when one is named), page 0 first; blacklisted ones are left out. */
    private fun products(b: JsonObject): Resp {
        val items = Db.live(PRODUCTS).filter { matches(it, b) && it.long("isBlacklisted") == 0L }
        val limit = if (b.containsKey("limit")) b.long("limit") else items.size.toLong()
        val slice = if (limit <= 0) items else items.drop((b.long("page") * limit).toInt()).take(limit.toInt())
        return ok(slice, "OK", "page" to b.long("page"), "limit" to limit, "total" to items.size,
            "hasMore" to (limit > 0 && (b.long("page") + 1) * limit < items.size))
    }

    /**
     * Every combination of the groups' values not yet a variant of the product becomes one, with the defaults, a SKU
     * of the product's SKU and the values, and the next positions; the groups are kept (values joined by name).
     */
    private fun bulkVariants(b: JsonObject): Resp {
        val product = product(b.str("productId"))
        val groups = b.arr("groups").filterIsInstance<JsonObject>().filter { it.str("name").isNotBlank() }
        val combos = if (groups.isEmpty()) emptyList() else groups.fold(listOf(emptyList<Pair<String, String>>())) { acc, g ->
            acc.flatMap { cur -> g.arr("values").map { cur + (g.str("name") to (it as JsonPrimitive).content) } }
        }
        if (combos.isEmpty()) fail(422, "no_combinations", "The groups give no combination of values")
        fun key(options: List<Pair<String, String>>) = options.map { (n, v) -> n.lowercase() to v.lowercase() }.toSet()
        val existing = Db.live(VARIANTS).filter { it.str("productId") == product.str("id") }
        val taken = existing.map { v -> key(v.arr("options").filterIsInstance<JsonObject>().map { it.str("name") to it.str("value") }) }.toSet()
        val fresh = combos.filter { key(it) !in taken }
        if (fresh.isEmpty()) fail(409, "variants_exist", "Every combination is already a variant")
        val storedGroups = Db.live(GROUPS).filter { it.str("productId") == product.str("id") }
        groups.forEachIndexed { i, g ->
            val values = g.arr("values")
            storedGroups.firstOrNull { it.str("name").equals(g.str("name"), true) }
                ?.let { merge(it, j("values" to (it.arr("values") + values).distinct())) }
                ?: create(GROUPS, j("productId" to product.str("id"), "businessId" to b.str("businessId"), "name" to g.str("name"),
                    "values" to values, "position" to storedGroups.size + i))
        }
        val defaults: Map<String, JsonElement> = b.obj("defaults")
        return ok(fresh.mapIndexed { i, options ->
            create(VARIANTS, defaults + j("productId" to product.str("id"), "businessId" to b.str("businessId"),
                "sku" to (listOf(product.str("sku")).filter { it.isNotBlank() } + options.map { it.second }).joinToString("-") { it.uppercase().replace(' ', '_') },
                "options" to options.map { (n, v) -> j("name" to n, "value" to v) }, "position" to existing.size + i))
        }, "Created")
    }
}
