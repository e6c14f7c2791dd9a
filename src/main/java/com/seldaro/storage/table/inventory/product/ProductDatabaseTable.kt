/*
 * Reads and writes Product records through DatabaseCollection, using TenantStamp and TenantScope.
 * Writes encode products with a stamping serializer. List reads wrap their field map in
 * TenantScope.scopedQuery and decode with the plain Product.serializer(). Text search fetches a
 * business's products with that same scoped query, then filters them in memory. Each method builds
 * its own DatabaseCollection, and the only field is the serializer, which is built once per table
 * instance.
 */
package com.seldaro.storage.table.inventory.product

import com.seldaro.core.feature.product.model.Product
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.database.TenantScope
import com.seldaro.storage.database.TenantStamp
import com.seldaro.storage.table.DatabaseTable

import kotlinx.serialization.KSerializer

class ProductDatabaseTable : DatabaseTable() {

  // Stamps tenant data onto every product written through this table;
  // list queries are scoped with TenantScope.
  private val tenantSerializer: KSerializer<Product> = TenantStamp.stampingSerializer(Product.serializer())

  fun insert(item: Product?) {
    if (item != null) {
      DatabaseCollection().insert(item, tenantSerializer)
    }
  }

  /**
   * callBack runs straight after insertAll is called and also when items is null. It signals that
   * this method has returned, including the case where nothing was written.
   */
  fun insert(items: List<Product>?, callBack: () -> Unit) {
    if (items != null) {
      DatabaseCollection().insertAll(items, tenantSerializer)
    }
    callBack()
  }

  suspend fun insertSuspend(item: Product): String =
    DatabaseCollection().insertSuspend(item, tenantSerializer)

  suspend fun insertAllSuspend(items: List<Product>) =
    DatabaseCollection().insertAllSuspend(items, tenantSerializer)

  fun retrieve(id: String, callback: (List<Product>) -> Unit) {
    DatabaseCollection().findAll(
      TenantScope.scopedQuery(mapOf("businessId" to id)),
      Product.serializer()
    ) { products: List<Product> ->
      callback(products)
    }
  }

  suspend fun retrieveSuspend(id: String): List<Product> =
    DatabaseCollection().findAllSuspend(
      TenantScope.scopedQuery(mapOf("businessId" to id)),
      Product.serializer()
    )

  /**
   * Matches on the business_id and category_id keys together; the map goes through
   * TenantScope.scopedQuery before it reaches findAll.
   */
  fun retrieve(id: String, categoryId: String, callback: (List<Product>) -> Unit) {
    DatabaseCollection().findAll(
      andQuery = TenantScope.scopedQuery(mapOf("business_id" to id, "category_id" to categoryId)),
      serializer = Product.serializer()
    ) { retrievedInventories: List<Product> ->
      callback(retrievedInventories)
    }
  }

  suspend fun retrieveSuspend(id: String, categoryId: String): List<Product> =
    DatabaseCollection().findAllSuspend(
      andQuery = TenantScope.scopedQuery(mapOf("business_id" to id, "category_id" to categoryId)),
      serializer = Product.serializer()
    )

  fun retrieveSubCategory(
    id: String,
    subcategoryId: String,
    callback: (List<Product>) -> Unit
  ) {
    DatabaseCollection().findAll(
      andQuery = TenantScope.scopedQuery(
        mapOf("business_id" to id, "subcategory_id" to subcategoryId)
      ),
      serializer = Product.serializer()
    ) { retrievedInventories: List<Product> ->
      callback(retrievedInventories)
    }
  }

  suspend fun retrieveSubCategorySuspend(id: String, subcategoryId: String): List<Product> =
    DatabaseCollection().findAllSuspend(
      andQuery = TenantScope.scopedQuery(
        mapOf("business_id" to id, "subcategory_id" to subcategoryId)
      ),
      serializer = Product.serializer()
    )

  /**
   * Matching is a case-insensitive substring test on name, description and categoryId. For
   * example, the query "Tea" is lowercased to "tea" and keeps a product named "Green Tea". An
   * empty query keeps every product returned for the business.
   */
  fun search(id: String, query: String, callback: (List<Product>) -> Unit) {
    DatabaseCollection().findAll(
      TenantScope.scopedQuery(mapOf("businessId" to id)),
      Product.serializer()
    ) { allProducts ->
      val lowerQuery = query.lowercase()
      val filtered = allProducts.filter {
        it.name.lowercase().contains(lowerQuery) ||
            it.description.lowercase().contains(lowerQuery) ||
            it.categoryId.lowercase().contains(lowerQuery)
      }
      callback(filtered)
    }
  }

  /**
   * Lowercases the query once before the fetch, then applies the same filter as search to the
   * returned list.
   */
  suspend fun searchSuspend(id: String, query: String): List<Product> {
    val lowerQuery = query.lowercase()
    return DatabaseCollection().findAllSuspend(
      TenantScope.scopedQuery(mapOf("businessId" to id)),
      Product.serializer()
    ).filter {
      it.name.lowercase().contains(lowerQuery) ||
          it.description.lowercase().contains(lowerQuery) ||
          it.categoryId.lowercase().contains(lowerQuery)
    }
  }

  /**
   * Looks up a single product by its id alone, with no TenantScope query.
   */
  fun find(id: String, callback: (Product?) -> Unit) {
    DatabaseCollection().findOne(id, Product.serializer()) { product: Product? ->
      callback(product)
    }
  }

  suspend fun findSuspend(id: String): Product? =
    DatabaseCollection().findOneSuspend(id, Product.serializer())
}
