/*
 * Lists five key states as plain constants with no attached data.
 */
package ru.garveto.next.data

/**
 * Состояние ключа.
 */
enum class KeyState {
    READY,
    NO_BACKUP,
    WRONG_PASSWORD,
    KEY_MISMATCH,
    NO_ACCOUNT_KEY,
}
