// Stand-in for Firebase written for this project (not the real SDK): turns values into the database tree and
// back the way the Firebase mapper does (beans by getter and public-field names, lists by index, maps by key).
package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

internal object Mapper {

    fun toTree(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Float, is Double -> (value as Number).toDouble()
        is Number -> value.toLong()
        is List<*> -> node(value.withIndex().associate { "${it.index}" to toTree(it.value) })
        is Map<*, *> -> node(value.entries.associate { "${it.key}" to toTree(it.value) })
        else -> {
            val fields = value.javaClass.fields.filter { isData(it) }.associate { it.name to it.get(value) }
            val getters = value.javaClass.methods
                .filter { isData(it) && it.parameterCount == 0 && it.returnType != Void.TYPE && it.name != "getClass" }
                .mapNotNull { m -> propertyName(m.name, "get", "is")?.let { it to m.invoke(value) } }
            node((fields + getters).mapValues { toTree(it.value) })
        }
    }

    // children in the database's key order: integer keys by value first, then the others alphabetically
    @Suppress("UNCHECKED_CAST")
    fun children(node: Any?): List<Map.Entry<String, Any>> =
        (node as? Map<String, Any>).orEmpty().entries
            .sortedWith(compareBy({ it.key.toIntOrNull() == null }, { it.key.toIntOrNull() }, { it.key }))

    fun read(value: Any?, type: Type): Any? {
        if (value == null) return null
        if (type is WildcardType) return read(value, type.upperBounds[0])
        val cls = (if (type is ParameterizedType) type.rawType else type) as? Class<*> ?: Any::class.java
        val typeArgument = { i: Int -> (type as? ParameterizedType)?.actualTypeArguments?.get(i) ?: Any::class.java }
        return when (cls.kotlin.javaObjectType) {
            Any::class.java -> value
            String::class.java -> value as? String ?: fail(value, cls)
            Boolean::class.javaObjectType -> value as? Boolean ?: fail(value, cls)
            Int::class.javaObjectType -> number(value, cls).toInt()
            Long::class.javaObjectType -> number(value, cls).toLong()
            Float::class.javaObjectType -> number(value, cls).toFloat()
            Double::class.javaObjectType -> number(value, cls).toDouble()
            else -> {
                if (value !is Map<*, *>) fail(value, cls)
                when {
                    List::class.java.isAssignableFrom(cls) -> children(value).mapTo(ArrayList()) { read(it.value, typeArgument(0)) }
                    Map::class.java.isAssignableFrom(cls) -> children(value).associateTo(HashMap()) { it.key to read(it.value, typeArgument(1)) }
                    else -> bean(value, cls)
                }
            }
        }
    }

    // a new cls from its no-arg constructor, each key set through its setter or public field; other keys skipped
    private fun bean(tree: Map<*, *>, cls: Class<*>): Any {
        val bean = try {
            cls.getConstructor().newInstance()
        } catch (e: NoSuchMethodException) {
            throw DatabaseException("Class ${cls.name} does not define a no-argument constructor.")
        }
        val setters = cls.methods.filter { isData(it) && it.parameterCount == 1 }.associateBy { propertyName(it.name, "set") }
        for ((key, child) in tree) {
            val setter = setters[key]
            val field = cls.fields.firstOrNull { it.name == key && isData(it) }
            when {
                setter != null -> setter.invoke(bean, read(child, setter.genericParameterTypes[0]))
                field != null -> field.set(bean, read(child, field.genericType))
            }
        }
        return bean
    }

    // the property a getX/isX/setX method stands for: the rest of its name, its leading capitals lower-cased
    private fun propertyName(method: String, vararg prefixes: String): String? {
        val prefix = prefixes.firstOrNull { method.startsWith(it) && method.length > it.length } ?: return null
        val rest = method.substring(prefix.length)
        val capitals = rest.takeWhile { it.isUpperCase() }.length
        return rest.take(capitals).lowercase() + rest.drop(capitals)
    }

    private fun isData(field: Field) = !Modifier.isStatic(field.modifiers) && !Modifier.isTransient(field.modifiers)

    private fun isData(method: Method) = !Modifier.isStatic(method.modifiers) && !method.isBridge && !method.isSynthetic

    // a bean or collection with no children is no node
    private fun node(children: Map<String, Any?>): Map<String, Any>? =
        children.filterValues { it != null }.mapValues { it.value!! }.ifEmpty { null }

    private fun number(value: Any, cls: Class<*>) = value as? Number ?: fail(value, cls)

    private fun fail(value: Any, cls: Class<*>): Nothing =
        throw DatabaseException("Failed to convert a value of type ${value.javaClass.name} to ${cls.name}")
}
