/*
 * Converts a serializable object into nested maps and lists of plain values by running its kotlinx
 * serializer through two custom encoders, and moves record ids between the "id" and "_id" keys.
 * Each nested object, map or list opens a child MapEncoder or ListEncoder whose container is
 * stored in the parent before it is filled, so the tree grows in place. A MapEncoder writes every
 * value under a current key that encodeElement sets first.
 */
package com.seldaro.storage.collection

import com.seldaro.core.network.AppJson
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

class DatabaseCollectionHelper {

    val json = AppJson.json

    /**
     * Encode an object into a map of field names and values, moving "_id" to "id"
     */
    fun <T> encodeToMap(serializer: SerializationStrategy<T>, value: T): MutableMap<String, Any?> {
        // A sealed hierarchy is encoded as a "type" element holding the subclass serial name, then
        // a "value" element. This flag lets beginStructure merge the subclass fields into this
        // same map beside "type", instead of nesting them under "value".
        val encoder = MapEncoder(serializer.descriptor.kind is PolymorphicKind.SEALED)
        encoder.encodeSerializableValue(serializer, value)
        val map = encoder.map
        // The rename runs only on the top-level map after encoding, so nested maps keep their own
        // "_id" keys.
        map["id"] = map["_id"]
        map.remove("_id")
        return map
    }

    /**
     * The collection name is the last dot-separated part of the serial name
     */
    fun <T> getCollectionName(serializer: KSerializer<T>): String {
        // For a serial name like "com.example.Order" this yields "Order", and a name without dots
        // is returned whole.
        return serializer.descriptor.serialName.split(".").last()
    }

    /**
     * Read the id from JsonElement and write it to "_id" key
     */
    fun addBackTheId(data: JsonElement?): JsonObject {
        // A non-object element makes jsonObject throw. A Kotlin null input falls through to the
        // empty object at the end.
        val dataList = data?.jsonObject?.toMutableMap()
        val id: JsonElement? = dataList?.get("id")
        dataList?.also {
            if (id != null) {
                // "id" is kept too, so the result carries both keys with the same value.
                it["_id"] = id
            }
        }
        return dataList?.let { JsonObject(it) } ?: JsonObject(emptyMap())
    }

    /**
     * Encoder that collects the encoded fields into a Map
     */
    class MapEncoder(val sealed: Boolean) : AbstractEncoder() {
        override val serializersModule: SerializersModule = EmptySerializersModule()

        val map: MutableMap<String, Any?> = LinkedHashMap()
        private var _key: String? = null
        /**
         * Set on even element indices of a MAP structure, so the next primitive or enum becomes
         * the key instead of a value.
         */
        private var keyNext = false
        /**
         * Throws when a value arrives before any key, as when a bare primitive or list is encoded
         * at the top level.
         */
        private fun getKey(): String = _key ?: throw IllegalStateException("Key must be set via encodeElement() before accessing")
        private fun setKey(key: String) {
            _key = key
        }
        fun hasKey(): Boolean = _key != null

        constructor() : this(false)

        override fun encodeValue(value: Any) {
            if (keyNext) {
                keyNext = false
                setKey(value.toString())
                return
            }
            map[getKey()] = value
        }

        @ExperimentalSerializationApi
        override fun encodeFloat(value: Float) {
            map[getKey()] = value.toString().toDouble()
        }

        @ExperimentalSerializationApi
        override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) {
            if (keyNext) {
                keyNext = false
                setKey(enumDescriptor.getElementName(index))
                return
            }
            map[getKey()] = enumDescriptor.getElementName(index)
        }

        @ExperimentalSerializationApi
        override fun encodeNull() {
            map[getKey()] = null
        }

        override fun encodeElement(
            descriptor: SerialDescriptor,
            index: Int
        ): Boolean {
            if (descriptor.kind == StructureKind.MAP) {
                // Map entries arrive as alternating elements. For mapOf(1 to "a"), index 0 carries
                // the key, stored as "1" via toString, and index 1 writes "a" under it.
                keyNext = index % 2 == 0
                return true
            }
            setKey(descriptor.getElementName(index))
            return true
        }

        override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder {
            if (!hasKey()) {
                // With no key set yet this is the root object, so its fields go straight into this
                // map.
                return this
            }
            if (sealed && getKey() == "value") return this
            // The child map is placed in the parent before the child is filled, so later writes
            // appear through the shared reference.
            val encoder = MapEncoder(descriptor.kind is PolymorphicKind.SEALED)
            map[getKey()] = encoder.map
            return encoder
        }

        override fun beginCollection(
            descriptor: SerialDescriptor,
            collectionSize: Int
        ): CompositeEncoder {
            if (descriptor.kind == StructureKind.MAP) {
                val mapEncoder = MapEncoder()
                map[getKey()] = mapEncoder.map
                return mapEncoder
            }
            val encoder = ListEncoder()
            map[getKey()] = encoder.list
            return encoder
        }
    }

    /**
     * Encoder that collects the encoded elements into a List
     */
    class ListEncoder : AbstractEncoder() {
        override val serializersModule: SerializersModule = EmptySerializersModule()

        val list = mutableListOf<Any?>()

        /**
         * List elements have no names, so every value, enum name and null is appended in
         * serializer order.
         */
        override fun encodeValue(value: Any) {
            list.add(value)
        }

        @ExperimentalSerializationApi
        override fun encodeFloat(value: Float) {
            list.add(value.toString().toDouble())
        }

        @ExperimentalSerializationApi
        override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) {
            list.add(enumDescriptor.getElementName(index))
        }

        @ExperimentalSerializationApi
        override fun encodeNull() {
            list.add(null)
        }

        override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder {
            val encoder = MapEncoder(descriptor.kind is PolymorphicKind.SEALED)
            list.add(encoder.map)
            return encoder
        }

        override fun beginCollection(
            descriptor: SerialDescriptor,
            collectionSize: Int
        ): CompositeEncoder {
            if (descriptor.kind == StructureKind.MAP) {
                val mapEncoder = MapEncoder()
                list.add(mapEncoder.map)
                return mapEncoder
            }
            val encoder = ListEncoder()
            list.add(encoder.list)
            return encoder
        }
    }

}
