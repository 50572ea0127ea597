/*
 * Tests the interface language, both by switching it through MainActivity's language menu and by
 * calling UiText's rules for matching source texts and resolving stored tags. pick writes a tag
 * into the ui_language_v1 preferences and has UiText read them again, so every later UiText call
 * in the same test sees that language. back does the same with auto after each test, so no test
 * inherits another's language. The UI test walks through login, the robot list, a denied
 * microphone request and the settings screen in turn. The other two tests call UiText directly.
 */
package com.elnolin.esp32robot

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** 界面语言：经 MainActivity 的语言菜单切换，以及 UiText 的匹配与语言解析规则。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+h1200dp")
class LanguageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * commit writes the preferences synchronously, so they already hold the new tag when
     * UiText.init reads them on the next line.
     */
    private fun pick(tag: String) {
        appContext.getSharedPreferences("ui_language_v1", Context.MODE_PRIVATE).edit().putString("language", tag).commit()
        UiText.init(appContext)
    }

    /**
     * The menu is found by its current label, and that label is itself translated. Callers
     * therefore pass it in the language shown at that moment: the Chinese automatic label first,
     * then the English label, then the Japanese one.
     */
    private fun choose(menu: String, language: String) {
        rule.onNodeWithText(menu).performClick()
        rule.onNodeWithText(language).performClick()
    }

    /**
     * Runs after every test, including failing ones, so the stored tag is back to auto before the
     * next test reads the preferences.
     */
    @After
    fun back() = pick("auto")

    @Test
    fun switchLanguageOnLoginAndInSettings() = ActivityScenario.launch(MainActivity::class.java).use { app ->
        choose("语言：自动", "English")
        rule.waitForText("ESP32 Mini Robot")
        rule.waitForText("Server: [::1]:8443")
        rule.onNodeWithText("Language: English").assertExists()
        rule.onNodeWithTag("username").performTextInput("alice")
        rule.onNodeWithTag("password").performTextInput("alice123")
        rule.onNodeWithText("Log in").performClick()
        rule.waitForText("二号车")
        // Two robots show the full permission list and one shows none, now rendered in English.
        assertEquals(2, rule.onAllNodesWithText("Permissions: Drive, video, talk, voice assistant, infrared").fetchSemanticsNodes().size)
        rule.onNodeWithText("Permissions: None").assertExists()
        // A substring match is needed because the node holding this status contains more than the
        // phrase.
        rule.waitForText("Online · version 1.4.19", substring = true)
        rule.onNodeWithText("Log out").assertExists()
        rule.onNodeWithText("一号车").performClick()
        rule.waitForText("Settings")
        // 未授权麦克风时按“对讲”，拒绝权限后 RobotTalkClient 经 TalkStateCallback 弹出提示。
        rule.onNodeWithTag("voice").performClick()
        // Tapping voice requested the microphone permission. The test answers that request with a
        // denial and reuses its request code and permissions, so the activity treats it as the
        // reply to its own request.
        app.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.waitForIdle()
        // The denial should surface as a toast in the current language, English at this point.
        assertEquals("Microphone permission needed", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Settings").performClick()
        choose("Language: English", "日本語")
        rule.waitForText("設定")
        rule.onNodeWithText("戻る").assertExists()
        rule.onNodeWithText("設定").performClick()
        choose("言語：日本語", "简体中文")
        rule.waitForText("设置")
        rule.onNodeWithText("返回").assertExists()
        // After the last switch, the language UiText reports is the resolved tag, not the menu
        // label.
        assertEquals("zh-CN", UiText.language)
    }

    @Test
    fun exactTemplatesAndNestedValues() {
        pick("en")
        // Surrounding spaces and newlines around a full source text are ignored. A template with
        // numbers carries them into the English text, and the expected result has two spaces where
        // the source has a tab.
        assertEquals("Log in" to "Up 12 s  Free memory 800 bytes", UiText.translate(" 登录\n") to UiText.translate("运行 12 秒\t空闲内存 800 字节"))
        // 取值本身是完整原文时再译一次，否则原样保留。
        assertEquals("Permissions: None", UiText.translate("权限：" + Perm.describe(0)))
        // A heading of 350° with magCalibrated false is expected to read as N with the
        // uncalibrated note after it.
        assertEquals("Pitch 1.0° Roll 2.0° Heading 350° N (uncalibrated)",
            UiText.translate(ImuSample(1.0, 2.0, 0.0, hdg = 350.0, magCalibrated = false).attitudeText))
        val codec = AcProtocols.presets().first { it.id == "gree" }
        // Both the codec title and the AC summary are nested values, and each is translated inside
        // the outer template.
        assertEquals("Gree protocol: Cool 26° · fan Auto", UiText.translate("${codec.title}：${AcState().summary}"))
        // The quoting brackets change to curly quotes, while the learned key name inside them
        // stays as it was.
        assertEquals("Learned “按键3”", UiText.translate("已学会「按键3」"))
        // A text that matches no catalog entry comes back unchanged.
        assertEquals("一号车", UiText.translate("一号车"))
        // 每种语言包都译了目录里的每一项，占位符一致。
        val catalog = JSONArray(appContext.assets.open("locales/catalog.json").reader().readText())
        // Collects each {n} placeholder and sorts them. Packs may reorder placeholders, but each
        // pack must keep the same set as the source.
        val marks = { s: String -> Regex("""\{\d+\}""").findAll(s).map { it.value }.sorted().toList() }
        // drop(1) skips the first language key, which has no pack file. The tag is passed as the
        // assertion message so a failure names the language.
        UiText.languages.keys.drop(1).forEach { tag ->
            val pack = JSONObject(appContext.assets.open("locales/$tag.json").reader().readText())
            // A pack with a missing or extra entry fails here, before the placeholders are
            // checked.
            assertEquals(tag, catalog.length(), pack.length())
            (0 until catalog.length()).map(catalog::getJSONObject).forEach {
                assertEquals(tag, marks(it.getString("source")), marks(pack.getString(it.getString("id"))))
            }
        }
    }

    @Test
    fun tagsResolveToShippedLanguages() {
        // A regional tag resolves to its base pack, so ja-JP gives ja.
        pick("ja-JP")
        assertEquals("ja" to "自動", UiText.language to UiText.translate("自动"))
        // pt-BR is expected to resolve to en.
        pick("pt-BR")
        assertEquals("en" to "Auto", UiText.language to UiText.translate("自动"))
        // zh-Hant-TW is expected to resolve to zh-CN.
        pick("zh-Hant-TW")
        assertEquals("zh-CN" to "自动", UiText.language to UiText.translate("自动"))
        // ko is overwritten at once by auto, so only the automatic choice is checked. Under this
        // test setup it resolves to zh-CN.
        pick("ko")
        pick("auto")
        assertEquals("zh-CN" to "登录", UiText.language to UiText.translate("登录"))
    }
}
