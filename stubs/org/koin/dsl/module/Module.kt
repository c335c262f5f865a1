// Stand-in for Koin 1.0's module DSL (org.koin.dsl.module.module); see org.koin.core.Koin.
package org.koin.dsl.module

import org.koin.core.Module
import org.koin.core.ModuleDefinition

fun module(body: ModuleDefinition.() -> Unit): Module = Module(body)
