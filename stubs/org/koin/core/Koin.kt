// Stand-in for Koin 1.0's container (the library is not served): definitions by type, shared ones
// made once on first use, the others made anew on each get(); constructor-built definitions take
// their arguments from the container.
package org.koin.core

import android.content.Context

object Koin {
    private class Entry(val type: Class<*>, val shared: Boolean, val create: DefinitionContext.() -> Any) {
        var instance: Any? = null
    }

    private val entries = mutableListOf<Entry>()

    lateinit var androidContext: Context
        private set

    /** Drops what an earlier start declared and made, then declares the given modules. */
    @Synchronized
    fun start(context: Context, modules: List<Module>) {
        androidContext = context
        entries.clear()
        modules.forEach { it.body(ModuleDefinition) }
    }

    @Synchronized
    fun declare(type: Class<*>, shared: Boolean, create: DefinitionContext.() -> Any) {
        entries.add(Entry(type, shared, create))
    }

    /** The definition declared for exactly this type, else the first one whose type is a subtype. */
    @Synchronized
    fun <T> get(type: Class<T>): T {
        // Koin 1.0 throws its NoBeanDefFoundException when no definition matches; this stub throws
        // IllegalStateException.
        val entry = entries.firstOrNull { it.type == type }
            ?: entries.firstOrNull { type.isAssignableFrom(it.type) }
            ?: throw IllegalStateException("No definition found for ${type.name}")
        val value = if (entry.shared) {
            entry.instance ?: entry.create(DefinitionContext).also { entry.instance = it }
        } else {
            entry.create(DefinitionContext)
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /** Builds by the public constructor (the one with most parameters), each argument by its type. */
    fun <T> build(type: Class<T>): T {
        val constructor = type.constructors.filter { !it.isSynthetic }.maxByOrNull { it.parameterTypes.size }
            ?: throw IllegalStateException("No public constructor in ${type.name}")
        val arguments = constructor.parameterTypes.map { get(it) }.toTypedArray()
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*arguments) as T
    }
}

class Module(val body: ModuleDefinition.() -> Unit)

/** Receiver of module { }: declares definitions. */
object ModuleDefinition {
    /**
     * Koin 1.0 modules also have factory, scope and named definitions, and can bind extra types;
     * this one declares only unnamed singles under their own type.
     */
    inline fun <reified T : Any> single(noinline create: DefinitionContext.() -> T) {
        Koin.declare(T::class.java, true, create)
    }
}

/** Receiver of a definition's body: resolves what it needs by type. */
object DefinitionContext {
    inline fun <reified T : Any> get(): T = Koin.get(T::class.java)
}
