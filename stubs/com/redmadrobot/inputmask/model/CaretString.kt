// Stand-in for redmadrobot input-mask's CaretString (not served): a text with the caret's place.
package com.redmadrobot.inputmask.model

class CaretString(val string: String, val caretPosition: Int)
