package com.selvenia.swiftdrop

/**
 * Only a six-digit code is split, so 123456 becomes "123 456"; any other input is returned
 * unchanged.
 */
fun formatReceivingCode(code: String): String {
    if (code.length != 6 || !code.all(Char::isDigit)) return code
    return "${code.take(3)} ${code.drop(3)}"
}
