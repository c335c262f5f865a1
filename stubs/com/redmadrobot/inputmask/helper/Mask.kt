// Stand-in for redmadrobot input-mask's Mask (not served). Format: [0] digit, [9] optional digit,
// [A] letter, [a] optional letter, [_] letter or digit, [-] optional letter or digit; {x} fixed
// text that belongs to the value; any other character is fixed text shown only. E.g.
// "{+7} ([000]) [000]-[00]-[00]" makes "9123456789" into "+7 (912) 345-67-89", value "+79123456789".
package com.redmadrobot.inputmask.helper

import com.redmadrobot.inputmask.model.CaretString

class Mask(format: String) {

    class Result(val formattedText: CaretString, val extractedValue: String, val complete: Boolean)

    private sealed class Slot {
        class Fixed(val char: Char, val extracted: Boolean) : Slot()
        class Value(val accepts: (Char) -> Boolean, val optional: Boolean) : Slot()
    }

    private val slots: List<Slot> = parse(format)

    /**
     * Fills the slots with the text's characters, dropping those that fit no slot. Fixed text
     * after the last character is added only with autocomplete.
     */
    fun apply(text: CaretString, autocomplete: Boolean): Result {
        val input = text.string
        val out = StringBuilder()
        val value = StringBuilder()
        var i = 0
        var s = 0
        var caret = 0
        while (s < slots.size) {
            val slot = slots[s]
            if (slot is Slot.Fixed) {
                if (i >= input.length && !autocomplete) break
                out.append(slot.char)
                if (slot.extracted) value.append(slot.char)
                if (i < input.length && input[i] == slot.char) i++
                s++
            } else if (slot is Slot.Value) {
                if (i >= input.length) break
                val c = input[i]
                when {
                    slot.accepts(c) -> {
                        out.append(c)
                        value.append(c)
                        i++
                        s++
                    }
                    slot.optional -> s++
                    else -> i++
                }
            }
            // The caret stays behind the characters that were before it, and any fixed text next.
            if (i <= text.caretPosition) caret = out.length
        }
        val complete = slots.drop(s).none { it is Slot.Value && !it.optional }
        return Result(CaretString(out.toString(), caret), value.toString(), complete)
    }

    private companion object {
        fun parse(format: String): List<Slot> {
            val slots = mutableListOf<Slot>()
            var block = ' '
            for (c in format) {
                when {
                    block == ' ' && (c == '[' || c == '{') -> block = c
                    block == '[' && c == ']' || block == '{' && c == '}' -> block = ' '
                    block == '[' -> slots.add(valueSlot(c))
                    else -> slots.add(Slot.Fixed(c, block == '{'))
                }
            }
            return slots
        }

        /**
         * The library also reads an ellipsis for a repeated last slot, and custom notations; here
         * any other character in square brackets throws IllegalArgumentException as soon as the
         * Mask is made.
         */
        fun valueSlot(c: Char): Slot.Value = when (c) {
            '0' -> Slot.Value(Char::isDigit, false)
            '9' -> Slot.Value(Char::isDigit, true)
            'A' -> Slot.Value(Char::isLetter, false)
            'a' -> Slot.Value(Char::isLetter, true)
            '_' -> Slot.Value(Char::isLetterOrDigit, false)
            '-' -> Slot.Value(Char::isLetterOrDigit, true)
            else -> throw IllegalArgumentException("Unknown mask character '$c'")
        }
    }
}
