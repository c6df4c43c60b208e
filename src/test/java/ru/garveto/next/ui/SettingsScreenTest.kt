/*
 * Tests the settings screens in MainActivity against the stub server. The areas covered are
 * profile, avatar and online alerts; theme and notifications; the media cache; bots, invites, the
 * update check and logout; and call ringtones. Helpers open settings from its icon, scroll a row
 * into view before tapping it, and wait on the latest toast. A picker the screen starts for a
 * result is answered through Robolectric by handing the activity a file URI. Some tests touch
 * state shared by the whole process, such as ThemeState.light, the ringtone cache and the
 * MediaPlayer create listener.
 */
package ru.garveto.next.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import ru.garveto.next.MainActivity
import ru.garveto.next.OtherUser
import ru.garveto.next.StubServer
import ru.garveto.next.app
import ru.garveto.next.call.RingtoneCache
import ru.garveto.next.media.CachePrefs
import ru.garveto.next.signIn

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    companion object {
        // MainActivity reads its display (frame stats): activities get their own display context, as on a device.
        @JvmStatic @BeforeClass fun server() {
            System.setProperty("robolectric.createActivityContexts", "true")
            StubServer.start()
        }
    }

    // v2: coroutines of the screens resume on the main thread (their toasts need its looper).
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The settings icon may not be there at once, so the helper waits up to 15 s for it, then for
     * the profile section.
     */
    private fun openSettings() {
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Настройки").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.see("Профиль")
    }

    /**
     * The row is scrolled into view first, so rows further down the screen can be reached.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun toast(text: String) = rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == text }

    /** Answers the picker the screen opened with a file. */
    private fun pick(file: File) {
        val activity = shadowOf(rule.activity)
        // Takes the intent the screen started for a result and answers it with RESULT_OK and the
        // file's URI. It has to follow the tap that launched the picker, or there is no started
        // activity to answer.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun profileAvatarAndOnlineAlerts() {
        val graph = signIn("bob")
        openSettings()
        rule.onNodeWithContentDescription("Статус").performScrollTo().performTextReplacement("На связи")
        tap("Сохранить профиль")
        toast("Профиль сохранён")
        // Out and in again: the fields show the saved profile.
        rule.onNodeWithText("Назад").performClick()
        openSettings()
        rule.onNode(hasSetTextAction() and hasText("На связи")).assertExists()

        val png = File(app().cacheDir, "face.png")
        // Writes a 300×200 PNG into the cache for the picker to return.
        png.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        tap("Сменить аватар")
        pick(png)
        rule.see("Новый аватар")
        rule.onNodeWithText("Загрузить").performClick()
        toast("Аватар обновлён")
        // After the upload, the session's user must have an avatar URL.
        assertNotNull(graph.session.user.value?.avatarUrl)

        // The online-alerts switch is the only toggleable node here. It starts on, a tap turns it
        // off, and the stored preference must follow.
        rule.onNode(isToggleable()).performScrollTo().assertIsOn().performClick().assertIsOff()
        assertFalse(PresenceAlertsPref.enabled(app()))
    }

    @Test fun themeAndNotificationsRow() {
        signIn("bob")
        openSettings()
        tap("Оформление")
        // The manual switch is the toggleable node whose parent carries the text Включить сейчас.
        val manual = isToggleable() and hasParent(hasText("Включить сейчас"))
        tap("Включить сейчас")
        rule.onNode(manual).assertIsOn()
        assertTrue(ThemeState.light)
        // On a schedule the manual switch is off limits; the times show.
        tap("Расписание")
        rule.onNode(manual).assertIsNotEnabled()
        rule.onNodeWithText("08:00").assertExists()
        rule.onNodeWithText("20:00").assertExists()
        // ThemeState.light is shared by the process, so it is set back to false and later tests
        // don't inherit the light theme.
        ThemeState.light = false

        tap("Уведомления и звонок")
        rule.onNodeWithText("Включены").assertExists()
        tap("Уведомления")
        // The notifications row must start the system's notification settings for the app.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test fun mediaCacheLimitsUsageAndClear() {
        val graph = signIn("bob")
        // One 300 KB file is seeded twice, as a photo and as a voice message of chat c1, so usage
        // reads 600 KB. Clearing c1's photos leaves 300 KB, and clearing everything leaves 0 KB.
        val plain = File(app().cacheDir, "plain.bin").apply { writeBytes(ByteArray(300 * 1024)) }
        graph.media.seed("m-photo", plain, "photo", "c1")
        graph.media.seed("m-voice", plain, "voice", "c1")
        openSettings()
        tap("Медиа и кэш")
        rule.see("Занято: 600 КБ")
        tap("30 дн.")
        // The chosen retention is stored: 30 days in the saved cache preferences.
        assertEquals(30, CachePrefs.load(app()).keepDays)
        // Photos of chat c1 go; the voice message stays.
        tap("Фото")
        tap("c1")
        tap("Очистить выбранное")
        rule.gone("Фото")
        rule.see("Занято: 300 КБ")
        rule.onNodeWithText("Голосовые").assertExists()
        tap("Очистить всё")
        rule.see("Занято: 0 КБ")
    }

    @Test fun botsInviteUpdateCheckAndLogout() {
        signIn("bob")
        openSettings()
        tap("Боты")
        rule.onNodeWithContentDescription("Имя бота").performScrollTo().performTextReplacement("Помощник")
        tap("Создать бота")
        toast("Токен скопирован в буфер")
        rule.see("Помощник")
        val clipboard = app().getSystemService(ClipboardManager::class.java)!!
        // Creating the bot put its token on the clipboard. Новый токен must replace it with a
        // different one.
        val token = clipboard.primaryClip!!.getItemAt(0).text.toString()
        tap("Новый токен")
        rule.waitUntil(15_000) { clipboard.primaryClip!!.getItemAt(0).text.toString() != token }

        tap("О приложении")
        tap("Пригласить по ссылке")
        toast("Инвайт создан и ссылка скопирована в буфер")
        // The copied invite must be a link beginning with http.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith("http"))
        tap("Проверить обновления")
        toast("Установлена последняя версия")
        tap("Выйти из аккаунта")
        rule.see("Войти")
    }

    @Test fun ringtonesAddTrimChooseDeleteAndRing() {
        val graph = signIn()
        val wav = File(app().cacheDir, "beep.wav")
        // Writes 8000 samples of a sine wave with amplitude 8000. The trim screen below shows this
        // clip ending at 00:01.00.
        wav.writeBytes(Pcm(ShortArray(8000) { (sin(it / 4.0) * 8000).toInt().toShort() }, 8000, 1).wav(0f, 1f))
        // The ringtone Второй is created through the Api before settings open, so it is listed
        // from the start.
        runBlocking { graph.api.createRingtone("Второй", wav, "audio/wav") }
        openSettings()
        tap("Уведомления и звонок")
        rule.see("Второй")

        tap("Добавить звук")
        tap("Выбрать аудио или видео")
        pick(wav)
        rule.see("Обрезать звук звонка")
        // A start typed at the very end still leaves the shortest fragment, up to the end.
        rule.onNode(hasSetTextAction() and hasText("0.00")).performTextReplacement("1")
        // With the start set to 1, at the clip's end, the fragment is still 00:00.99 to 00:01.00.
        // The start is put back to 0 before saving.
        rule.see("Фрагмент: 00:00.99 → 00:01.00")
        rule.onNode(hasSetTextAction() and hasText("1")).performTextReplacement("0")
        tap("Сохранить обрезку")
        // The name field is filled from the file name without its extension: beep.wav gives beep.
        rule.onNode(hasSetTextAction() and hasText("beep")).assertExists()
        tap("Сохранить")
        toast("Звук сохранён и выбран")
        // A sound counts as chosen when some node's text holds both its name and Выбран.
        val chosen = { name: String -> rule.onAllNodes(hasText(name) and hasText("Выбран")).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(15_000) { chosen("beep") }

        // A tap chooses, and the call ringer gets the chosen sound.
        tap("Второй")
        rule.waitUntil(15_000) { chosen("Второй") }
        // The id of Второй is read from the server so the cached ringtone file, named ringtone-
        // plus that id, can be checked.
        val second = runBlocking { graph.api.notificationSounds() }.ringtonePresets.first { it.name == "Второй" }.id
        rule.waitUntil(15_000) { RingtoneCache.file(app())?.name == "ringtone-$second" }

        // A long press deletes.
        rule.onNodeWithText("beep").performScrollTo().performTouchInput { longClick() }
        toast("Звук удалён")
        rule.gone("beep")

        // Bob calls: the chosen sound rings.
        val ring = DataSource.toDataSource(RingtoneCache.file(app())!!.path)
        // Robolectric's MediaPlayer needs media info registered for a data source before it can
        // play it. This one is 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(ring, ShadowMediaPlayer.MediaInfo(1000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // The listener collects every player the app creates, so the test can find the one playing
        // the ring.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val bob = OtherUser("bob")
        val conv = runBlocking { bob.api.openDirect("alice").id }
        rule.waitUntil(15_000) { graph.socket.connected.value }
        runBlocking {
            // Bob sends an audio call offer to this user's id, with a call id of its own.
            bob.api.callSignal("call_offer", conv, graph.session.user.value!!.id, "0123456789abcdef0123aaaa", "livekit", "audio",
                JsonObject(mapOf("transport" to JsonPrimitive("livekit"))), null)
        }
        // Some player must reach STARTED on the cached ringtone file.
        rule.waitUntil(15_000) { players.any { it.dataSource == ring && it.state == ShadowMediaPlayer.State.STARTED } }
        // Rejects the ringing call before the test ends.
        graph.calls.reject()
    }
}
