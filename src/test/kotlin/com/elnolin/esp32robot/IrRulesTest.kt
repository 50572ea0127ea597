/*
 * Checks the rules under the IR remote: the AC codecs' encode, find and decode round trips,
 * protocol detection and its priorities, restoring persisted protocols, state strings and
 * summaries, power button recognition and ordering, mapping saved buttons back to library models,
 * applying AC state pushed by the robot, and the outcomes of direct sends. Most tests work on
 * values built in memory or from the bundled library through appContext;
 * directSendResultsFromRobot talks to a robot listening at ::1:47182, using the pin from
 * stubs/PINS.txt and a backend token.
 */
package com.elnolin.esp32robot

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 红外遥控所依赖的规则：空调编解码与识别、状态串、按键排序与 TF 对应、机器人推送、直连发送结果。 */
@RunWith(RobolectricTestRunner::class)
class IrRulesTest {
    /**
     * Wraps a pulse list in an IrButton with a 38 kHz carrier and space-separated pulses.
     */
    private fun btn(p: List<Int>, label: String = "") = IrButton("b", label, 38000, p.joinToString(" "))
    private val gree = GreeCodec(GreeCodec.DEFAULT)
    private val coolix = CoolixCodec()
    private val midea = MideaCodec(MideaCodec.DEFAULT)

    /** encode 的整帧（前面带杂波）能被 find 找回同一组字节，decode 得到 [want]。 */
    private fun roundTrip(c: AcCodec, s: AcState, find: (List<Int>) -> IntArray?, want: AcState) {
        val b = find(listOf(300, 700, 300) + c.encode(s))!!
        assertArrayEquals(c.bytes(c.clamp(s)), b)
        assertEquals(want, c.decode(b))
    }

    @Test
    fun codecsEncodeFindDecode() {
        // Gree caps 35° at 30° and keeps swing in the state.
        roundTrip(gree, AcState(true, AcMode.HEAT, 35, AcFan.HIGH, true), GreeCodec::find, AcState(true, AcMode.HEAT, 30, AcFan.HIGH, true))
        roundTrip(gree, AcState(false, AcMode.DRY, 16, AcFan.LOW), GreeCodec::find, AcState(false, AcMode.DRY, 16, AcFan.LOW))
        // Gree 校验和不符即不认。
        assertNull(GreeCodec.find(gree.encode(AcState()).toMutableList().also { it[5] = 1600 }))
        // Coolix：关机独立成帧；送风无温度；除湿风速固定，扫风不在状态里。
        roundTrip(coolix, AcState(false, AcMode.HEAT, 20), CoolixCodec::find, AcState(false))
        // FAN mode ignores the 20° given and decodes as 26°; DRY clamps 12° to 17°, forces the fan
        // to AUTO and drops swing.
        roundTrip(coolix, AcState(true, AcMode.FAN, 20, AcFan.LOW), CoolixCodec::find, AcState(true, AcMode.FAN, 26, AcFan.LOW))
        roundTrip(coolix, AcState(true, AcMode.DRY, 12, AcFan.HIGH, true), CoolixCodec::find, AcState(true, AcMode.DRY, 17, AcFan.AUTO))
        assertTrue(coolix.fanFixed(AcMode.AUTO) && !coolix.fanFixed(AcMode.COOL) && !coolix.swingInState)
        // Midea clamps 10° to 17° and drops swing as well.
        roundTrip(midea, AcState(true, AcMode.AUTO, 10, AcFan.MID, true), MideaCodec::find, AcState(true, AcMode.AUTO, 17, AcFan.MID))
        // 美的华氏模板：62..86 °F；扫风翻转帧不是状态帧。
        val f = MideaCodec(intArrayOf(0xA1, 0x80, 0x66, 0xFF, 0xFF, 0))
        assertEquals("°F", f.unit)
        // In Fahrenheit, 90° is clamped to the upper bound of 86°.
        roundTrip(f, AcState(true, AcMode.COOL, 90), MideaCodec::find, AcState(true, AcMode.COOL, 86))
        assertNull(MideaCodec.find(midea.swingTogglePulses()))
        // Unlike Midea, Coolix's swing-toggle frame is found as a three-byte frame.
        assertArrayEquals(intArrayOf(0xB2, 0x6B, 0xE0), CoolixCodec.find(coolix.swingTogglePulses()))
    }

    @Test
    fun detectPrioritiesAndRestore() {
        val g4 = GreeCodec(intArrayOf(0, 0, 0x20, 0x40, 0, 0x40, 0, 0))
        val greeOff = btn(g4.encode(AcState(false, temp = 20)))
        // 高半字节为 5 的 Gree 帧优先；识别出的状态一律开机。
        val d = AcProtocols.detect(listOf(greeOff, btn(gree.encode(AcState(false, AcMode.HEAT, 28)))))!!
        assertEquals("gree" to AcState(true, AcMode.HEAT, 28), d.codec.id to d.state)
        // With only g4's button, the state is still switched on, and the 20° setpoint is kept.
        assertEquals(AcState(true, temp = 20), AcProtocols.detect(listOf(greeOff))!!.state)
        // 美的帧在后也胜过 Gree；Coolix 开机帧也是。
        assertEquals("midea", AcProtocols.detect(listOf(greeOff, btn(midea.encode(AcState(false)))))!!.codec.id)
        val heat = AcState(true, AcMode.HEAT, 28, AcFan.HIGH)
        assertEquals(heat, AcProtocols.detect(listOf(greeOff, btn(coolix.encode(heat))))!!.state)
        // Coolix 关机帧不算数：有 Gree 用 Gree，没有则 Coolix 默认态。
        val coolixOff = btn(coolix.encode(AcState(false)))
        assertEquals("gree", AcProtocols.detect(listOf(coolixOff, greeOff))!!.codec.id)
        assertEquals("coolix" to AcState(), AcProtocols.detect(listOf(coolixOff)).let { it!!.codec.id to it.state })
        // TV buttons match no AC protocol, so detection returns null.
        assertNull(AcProtocols.detect(IrLibrary.brands(appContext, "tv")[0].models[0].buttons))
        // 码库里的每个空调型号都能识别出协议。
        val ids = IrLibrary.brands(appContext, "ac").flatMap { it.models }
            .map { IrLibrary.libraryDevice("x", "ac", "b", it).ac.substringBefore(':') }
        assertEquals(listOf("gree", "coolix", "midea"), ids)
        // restore：持久化串还原出同一协议；模板长度不对或协议未知为 null。
        AcProtocols.presets().forEach { assertEquals(it.persist(), AcProtocols.restore(it.persist())!!.persist()) }
        // A non-default Gree persists as its id, a colon and its template in hex, and restores to
        // the same string.
        assertEquals("gree:0000204000400000", AcProtocols.restore(g4.persist())!!.persist())
        assertEquals("coolix", AcProtocols.restore("coolix")!!.id)
        listOf("gree:00", "midea:A18046FFFFZZ", "daikin:00").forEach { assertNull(AcProtocols.restore(it)) }
    }

    @Test
    fun acStateParseAndSummary() {
        // Temperature 99 survives a round trip, so parse does not clamp.
        val s = AcState(false, AcMode.HEAT, 99, AcFan.MID, true)
        assertEquals(s, AcState.parse(s.serialize()))
        // A sixth field is ignored, while too few fields, an unknown mode, a non-numeric
        // temperature or an empty string all give null.
        assertEquals(AcState(), AcState.parse("1,COOL,26,AUTO,0,extra"))
        listOf("1,COOL,26", "1,COLD,26,AUTO,0", "1,COOL,x,AUTO,0", "").forEach { assertNull(AcState.parse(it)) }
        // An off state reads only 关机, FAN mode omits the temperature, and the default state is
        // cooling at 26° with the automatic fan.
        assertEquals(listOf("关机", "送风 · 高风", "制冷 26° · 自动风"),
            listOf(s.summary, AcState(mode = AcMode.FAN, fan = AcFan.HIGH).summary, AcState().summary))
    }

    @Test
    fun powerLikeAndSortedButtons() {
        // The check uses the button's first field: Power_On, ON/OFF and standby count as power
        // buttons, KEY_POWER does not, and the label 开/关 counts too.
        listOf("Power_On", "ON/OFF", "standby", "KEY_POWER").map { IrButton.isPowerLike(IrButton(it, "", 38000, "")) }
            .let { assertEquals(listOf(true, true, true, false), it) }
        assertTrue(IrButton.isPowerLike(IrButton("x", "开/关", 38000, "")))
        val vol = IrButton("v1", "音量+", 38000, "1"); val vol2 = IrButton("v2", "音量+", 38000, "2")
        val pic = IrButton("p", "画质", 38000, ""); val pow = IrButton("k", "电源", 38000, ""); val blank = IrButton("z", "", 38000, "")
        // The power button comes first, two buttons with the same label keep their input order,
        // and a blank label goes last.
        assertEquals(listOf(pow, vol, vol2, pic, blank), IrLibrary.sortedButtons(listOf(pic, vol, pow, blank, vol2)))
        // With no power-like button, the model's first button stands in as its power button.
        assertEquals(pic, IrModel("m", listOf(pic, vol)).powerButton)
        assertEquals(pow, IrModel("m", listOf(pic, pow)).powerButton)
    }

    @Test
    fun matchSavedButtonsNeedsUniqueModelAndSameSignal() {
        val brands = IrLibrary.brands(appContext, "tv")
        // TF 索引按品类文件中的品牌、型号位置取；没有记录的型号为 -1。
        assertEquals(listOf(0, 1, 2, 3, 4), brands[0].models[0].buttons.map { it.tfButton })
        assertEquals(-1, brands[0].models[1].buttons[0].tfButton)
        assertEquals(-1, IrLibrary.brands(appContext, "fan")[0].models[0].buttons[0].tfButton)
        val lib = brands[0].models[0]
        val dev = IrLibrary.libraryDevice("客厅", "tv", "HISENSE", lib)
            .let { it.copy(buttons = it.buttons.map { b -> b.copy(tfModelId = "", tfButton = -1) }) }
        val changed = dev.copy(buttons = dev.buttons.mapIndexed { i, b -> if (i == 0) b.copy(pulses = "1 2") else b })
        // Each saved button maps back to the library button in the same position, TF fields
        // included.
        assertEquals(lib.buttons, IrLibrary.matchSavedButtons(dev, brands).let { m -> dev.buttons.map { m[it] } })
        // One button with changed pulses no longer matches, which leaves four of the model's five
        // buttons.
        assertEquals(4, IrLibrary.matchSavedButtons(changed, brands).size)
        // With the model listed twice it is no longer unique, so nothing matches; the same happens
        // for a model name the library does not have.
        assertEquals(emptyMap<IrButton, IrButton>(), IrLibrary.matchSavedButtons(dev, brands + brands))
        assertEquals(emptyMap<IrButton, IrButton>(), IrLibrary.matchSavedButtons(dev.copy(model = "CN3B12"), brands))
    }

    @Test
    fun robotAcStateWindowAndMatching() {
        // A and B share the Coolix protocol, while gd is the only Gree device.
        val c = coolix.persist(); val g = gree.persist()
        val a = IrLibrary.protocolDevice(coolix).copy(name = "A")
        val b = a.copy(id = "b", name = "B")
        val gd = IrLibrary.protocolDevice(gree)
        IrLibrary.saveDevices(appContext, listOf(a, b, gd))
        fun push(name: String, codec: String, state: String) = IrLibrary.applyRobotAcState(appContext, RobotAcSync(name, codec, state))
        fun state(id: String) = IrLibrary.loadDevices(appContext).first { it.id == id }.acState
        val rev = IrLibrary.revision.value
        IrLibrary.lastLocalAcChangeMillis = System.currentTimeMillis()
        // A local change just made blocks robot pushes; after clearing it, an empty codec is still
        // rejected.
        assertFalse(push("A", c, "0,COOL,26,AUTO,0"))
        IrLibrary.lastLocalAcChangeMillis = 0
        assertFalse(push("A", "", "0,COOL,26,AUTO,0"))
        assertTrue(push("A", c, "0,COOL,26,AUTO,0"))
        // Pushing the state already stored changes nothing and returns false.
        assertFalse(push("A", c, "0,COOL,26,AUTO,0"))
        // 名字不中、同协议设备不唯一：不改；唯一时按协议改。
        assertFalse(push("客厅", c, "1,HEAT,30,AUTO,0"))
        assertTrue(push("客厅", g, "1,HEAT,30,AUTO,0"))
        assertEquals(listOf("0,COOL,26,AUTO,0", AcState().serialize(), "1,HEAT,30,AUTO,0"), listOf(state(a.id), state("b"), state(gd.id)))
        // Only the two pushes that changed a device bump the revision.
        assertEquals(rev + 2, IrLibrary.revision.value)
    }

    @Test
    fun directSendResultsFromRobot() = runBlocking {
        val pin = File("stubs/PINS.txt").readText().let { Regex("[0-9a-f]{64}").find(it)!!.value }
        val token = BackendClient.token(appContext, storeSession(), "246f28a1b201").token
        val id = IrDirectClient.newRequestId()
        suspend fun send(pin: String, token: String, id: String) =
            IrDirectClient.send("::1", 47182, pin, token, "5f1c2a3b4d5e6f7081920a1b", 1, id)
        assertEquals(IrDirectClient.Result.Sent, send(pin, token, id))
        // 同一请求号再发：小车答 409，结果未知（不能当作失败重发）。
        assertEquals(IrDirectClient.Result.OutcomeUnknown, send(pin, token, id))
        assertEquals(IrDirectClient.Result.Rejected(401), send(pin, "not-a-token", IrDirectClient.newRequestId()))
        // A bad token is rejected with 401, while a pin other than the paired one gives
        // OutcomeUnknown rather than a rejection.
        assertEquals(IrDirectClient.Result.OutcomeUnknown, send("0".repeat(64), token, IrDirectClient.newRequestId()))
    }
}
