package pro.norritix.shared

/**
 * [friendText] when the friend wording is on ([Identity.friendWording]), else [contactText].
 * With one argument the text was already put in the active wording by `L` (see [Wording]).
 */
fun W(friendText: String, contactText: String = friendText): String =
    if (Identity.friendWording()) friendText else contactText
