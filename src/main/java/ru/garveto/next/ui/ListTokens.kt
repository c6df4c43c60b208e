/*
 * Holds the size and colour constants for the chat list page. Every colour is a getter, so themed
 * is called with the dark value first and the light value second on each read, not once when the
 * object is created.
 */
package ru.garveto.next.ui

import androidx.compose.ui.graphics.Color

/**
 * Токены страницы списка чатов.
 *
 * Цвет — пара (тёмная, светлая).
 */
object ListTokens {
    /**
     * Sizes are bare Int values, and no unit is attached to them here.
     */
    val sidePadding = 10
    val topCardPadding = 6
    val topCardRadius = 18
    val meAvatar = 44
    val iconButtonW = 40
    val iconButtonH = 44
    val icon = 17
    val rowHeight = 62
    val rowAvatar = 44

    val sidebarBg get() = themed(Color(0xFF121214), Color(0xFFF8FAFC))

    val meName get() = themed(Color(0xFFF5F5F6), Color(0xFF171A21))
    val meHandle get() = themed(Color(0xD6B4B4BC), Color(0xFF6F6F6F))
    val sectionTitle get() = themed(Color(0xDBB4B4BC), Color(0xFF656565))
    val rowTitle get() = themed(Color(0xFFC9C9CA), Color(0xFF3D4047))
    val rowTitleUnread get() = themed(Color(0xFFF5F5F6), Color(0xFF171A21))
    val rowSubtitle get() = themed(Color(0xFFB3B3BA), Color(0xFF545454))
    val rowTime get() = themed(Color(0xD6B4B4BC), Color(0xFF545454))
    val avatarOutline get() = themed(Color(0xFF2A2A2F), Color(0xFFD5DAE5))
    val avatarOutlineOnline get() = themed(Color(0xFFF5F5F6), Color(0xFF171A21))

    /**
     * The colour literals are ARGB with alpha as the top byte. So the dark avatarFrom, at 0xFA, is
     * slightly translucent, while the light one, at 0xFF, is opaque.
     */
    val avatarFrom get() = themed(Color(0xFA2C2C30), Color(0xFFFFFFFF))
    val avatarTo get() = themed(Color(0xFC0A0A0B), Color(0xFFE4E9F1))
    val avatarBorder get() = themed(Color(0x2EFFFFFF), Color(0xF2ACACAC))

    /**
     * In each theme the pair contrasts. In dark, near-black text sits on a near-white badge; in
     * light, white text sits on a near-black badge.
     */
    val unreadBg get() = themed(Color(0xFFF5F5F6), Color(0xFF171A21))
    val unreadText get() = themed(Color(0xFF030303), Color(0xFFFFFFFF))
}
