/*
 * Stores the user's IR devices in SharedPreferences as one JSON array, and loads the bundled code
 * library from assets one category at a time, caching the parsed brands in memory. A category file
 * is read as plain JSON or as gzip and parsed into brands, models and buttons. Each button gets a
 * TF model id and index only when tf_ids.json records the same SHA-256 for that category's text.
 * Robot-pushed AC state rewrites one saved device and bumps revision, unless
 * lastLocalAcChangeMillis is under 5 seconds old.
 */
package com.elnolin.esp32robot

import android.content.Context
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** 设备在 SharedPreferences 持久化；公开库从 assets（gzip 解码后）按品类懒加载并缓存。 */
object IrLibrary {
    /**
     * Also the key of the single "devices" entry, so each save replaces the whole list.
     */
    private const val PREFS = "ir_devices"

    /** 最近一次本地修改空调状态的时间戳（毫秒）。 */
    @Volatile
    var lastLocalAcChangeMillis = 0L

    val CATEGORY_ICON = mapOf(
        "tv" to "\ud83d\udcfa",
        "ac" to "\u2744\ufe0f",
        "fan" to "\ud83c\udf00",
        "projector" to "\ud83d\udcfd\ufe0f",
        "box" to "\ud83d\udce6",
        "audio" to "\ud83d\udd0a",
        "custom" to "\ud83c\udf9b\ufe0f",
    )

    /**
     * Keyed by category id and read only inside the synchronized brands(). It is never cleared, so
     * a category is parsed at most once per process.
     */
    private val cache = HashMap<String, List<IrBrand>>()
    /** 红外 UI 顺序 SSOT；缺失细项保持来源原顺序垫底。 */
    internal val ORDER = listOf(
        "电源", "开机", "关机", "开/关", "开", "关",
        "音量+", "音量-", "静音", "频道+", "频道-",
        "上", "下", "左", "右", "确定", "返回", "主页", "菜单", "信号源", "播放/暂停",
        "风速", "风速+", "风速-", "摇头", "摆风", "定时", "模式", "温度+", "温度-",
        "制冷", "制热", "除湿", "送风", "自动"
    )

    // 空调状态被机器人同步改写时递增。
    val revision = MutableStateFlow(0)

    /**
     * 把已保存按钮与库中同名、同频、同脉冲且带 TF 索引的按钮一一对应；
     * 型号不唯一或候选不唯一时不匹配。
     */
    fun matchSavedButtons(
        device: IrDevice,
        brands: List<IrBrand>
    ): Map<IrButton, IrButton> {
        // Brand names match ignoring case, and model names must match exactly. Equal model names
        // under brands that differ only in case therefore count as two models.
        val models = brands.filter { it.name.equals(device.brand, true) }
            .flatMap(IrBrand::models)
            .filter { it.name == device.model }
        // Zero or several matching models, such as two brands each holding "X1", give an empty
        // map.
        if (models.size != 1) return emptyMap()
        val suggestions = models.single().buttons
        return device.buttons.mapNotNull { saved ->
            suggestions.singleOrNull {
                it.name == saved.name && it.freq == saved.freq &&
                    it.pulses == saved.pulses && it.tfModelId.isNotBlank() &&
                    it.tfButton >= 0
            }?.let { saved to it }
        }.toMap()
    }

    fun categories(context: Context): List<IrCategoryInfo> {
        val json = JSONObject(
            context.assets.open("irdb/index.json").use { it.readBytes().decodeToString() })
        val arr = json.getJSONArray("categories")
        return (0 until arr.length()).map {
            arr.getJSONObject(it).run {
                // A missing brands or models count becomes 0, while a missing id or name throws.
                IrCategoryInfo(getString("id"), getString("name"),
                    optInt("brands"), optInt("models"))
            }
        }
    }

    /**
     * Only FileNotFoundException falls through to the .gz asset. If that is missing too, the
     * exception reaches brands() and nothing is cached.
     */
    private fun readCategoryJson(context: Context, category: String) =
        try {
            context.assets.open("irdb/$category.json").use { it.readBytes().decodeToString() }
        } catch (e: FileNotFoundException) {
            // 没有裸 .json 时读取 .json.gz。
            GZIPInputStream(context.assets.open("irdb/$category.json.gz")).use {
                it.readBytes().decodeToString()
            }
        }

    /**
     * Locks the object, so concurrent callers wait and parse a category only once. getOrPut stores
     * the list only after parsing succeeds.
     */
    @Synchronized
    fun brands(context: Context, category: String) = cache.getOrPut(category) {
        val text = readCategoryJson(context, category)
        val arr = JSONObject(text).getJSONArray("brands")
        // TF 索引只在品类文件的 SHA-256 与记录一致时采用。
        val ids = try {
            val root = JSONObject(context.assets.open("irdb/tf_ids.json")
                .use { it.readBytes().decodeToString() })
            val c = root.getJSONObject(category)
            // The hash covers the decoded text, which is decompressed first for .gz assets. Each
            // byte becomes two lowercase hex digits, so byte -1 masks to 255 and prints as "ff".
            val hash = MessageDigest.getInstance("SHA-256").digest(
                text.toByteArray(Charsets.UTF_8)
            ).joinToString("") { "%02x".format(it.toInt() and 0xff) }
            if (c.getString("sha256") == hash) c.getJSONArray("brands") else null
        } catch (e: Exception) { null }
        (0 until arr.length()).map { bi ->
            arr.getJSONObject(bi).run {
                val models = getJSONArray("models")
                IrBrand(getString("n"), optString("zh"), (0 until models.length()).map { mi ->
                    models.getJSONObject(mi).run {
                        val btns = getJSONArray("b")
                        // Indexed by brand position, then model position. A missing slot gives "",
                        // which turns the TF index off for that model.
                        val tfModel = ids?.optJSONArray(bi)?.optString(mi, "").orEmpty()
                        IrModel(getString("n"), (0 until btns.length()).map { bti ->
                            btns.getJSONArray(bti).run {
                                // When a TF model exists, the TF index is the button's position
                                // bti within the model.
                                IrButton(getString(0), getString(1), getInt(2), getString(3),
                                    tfModel, if (tfModel.isBlank()) -1 else bti)
                            }
                        })
                    }
                })
            }
        }
    }

    // --- 设备持久化 ---
    fun loadDevices(context: Context): List<IrDevice> {
        // A missing key reads as "[]". A parse error in any one device discards the whole list and
        // returns it empty.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("devices", "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { IrDevice.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) { emptyList() }
    }

    fun saveDevices(context: Context, devices: List<IrDevice>) {
        val arr = JSONArray()
        devices.forEach { arr.put(it.toJson()) }
        // apply() commits in memory at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("devices", arr.toString()).apply()
    }

    /** Robot 状态入口：只应用同 codec 下名称命中或唯一命中的本地空调设备。 */
    @Synchronized fun applyRobotAcState(
        context: Context,
        ac: RobotAcSync,
    ): Boolean {
        if (ac.codec.isBlank() || ac.state.isBlank()) return false
        // 用户手操后的短窗口内不让机器人推送覆盖本地状态。
        if (System.currentTimeMillis() - lastLocalAcChangeMillis < 5_000) return false
        val devices = loadDevices(context)
        val candidates = devices.filter { it.category == "ac" && it.ac == ac.codec }
        // A name match wins. Otherwise exactly one AC device with this codec is needed, so two
        // unnamed candidates return false.
        val target = candidates.firstOrNull { it.name == ac.name }
            ?: candidates.singleOrNull()
            ?: return false
        // An unchanged state returns false with no write and no revision bump.
        if (target.acState == ac.state) return false
        saveDevices(context, devices.map {
            if (it.id == target.id) it.copy(acState = ac.state) else it
        })
        // The increment comes after the save, so observers that reload see the new state.
        revision.value++
        return true
    }

    fun newDevice(name: String, category: String, brand: String, model: String,
                  buttons: List<IrButton>) = IrDevice(
        UUID.randomUUID().toString(), name, category, brand, model, buttons)

    /** 空调品类的库设备附带探测到的 codec 与初始状态。 */
    fun libraryDevice(name: String, category: String, brand: String, model: IrModel): IrDevice {
        val device = newDevice(name, category, brand, model.name, model.buttons)
        // A null detection, or any category other than "ac", leaves the device without codec or
        // state.
        val detected = if (category == "ac") AcProtocols.detect(model.buttons) else null
        return detected?.let {
            device.copy(ac = it.codec.persist(), acState = it.state.serialize())
        } ?: device
    }

    /** 协议卡没有来源品牌：brand 留空，型号记为协议标题。 */
    fun protocolDevice(codec: AcCodec): IrDevice {
        // Any codec id other than "gree" gets the second name.
        val name = if (codec.id == "gree") "格力空调" else "美的空调"
        // The default AcState is clamped to the codec's limits before it is serialized.
        return newDevice(name, "ac", "", codec.title, emptyList()).copy(
            ac = codec.persist(),
            acState = codec.clamp(AcState()).serialize(),
        )
    }

    /** 按钮显示顺序按 ORDER 排列；同名按钮保持库中相对顺序。 */
    fun sortedButtons(buttons: List<IrButton>) = buttons.withIndex()
        .sortedWith(compareBy({ value ->
            ORDER.indexOf(value.value.label).takeIf { it >= 0 } ?: ORDER.size
        }, { it.index }))
        .map { it.value }
}
