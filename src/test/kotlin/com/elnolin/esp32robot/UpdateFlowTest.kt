/*
 * Tests app updates through MainActivity in two ways: with a logged-in session, and with a typed
 * manifest URL when logged out. It also calls AppUpdater's manifest checks and checksum
 * verification directly. The UI tests press the check button, accept the download and wait for the
 * completion text. The logged-out test performs the DownloadManager step itself by fetching the
 * queued request and broadcasting completion. The rule test serves manifests from a local HTTPS
 * server and swaps the response body between calls.
 */
package com.elnolin.esp32robot

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Job 25 through MainActivity (backend and manual manifest), and AppUpdater's manifest and checksum rules. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val screens = Screens()

    private fun start() = screens.start()

    /**
     * The button can sit below the visible list, so it is scrolled into view before the click.
     */
    private fun checkNow() {
        rule.onNodeWithText("检查更新").performScrollTo().performClick()
    }

    @Test
    fun backendUpdateDownloadsVerifiesAndAsksForInstallPermission() {
        // A stored session makes the check go through the logged-in path.
        storeSession()
        start()
        rule.waitForText("一号车")
        checkNow()
        rule.waitForText("发现新版本 1.4.20，是否下载更新？")
        rule.onNodeWithText("下载更新").performClick()
        rule.waitForText("下载完成，可以安装")
        rule.onNodeWithText("安装").performClick()
        // The app may not install unknown apps yet, so tapping install opens the settings page for
        // this package instead.
        val intent = shadowOf(appContext as Application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.elnolin.esp32robot", intent.dataString)
        rule.waitForText("请允许安装未知应用，返回后再次点击“安装”")
    }

    @Test
    fun manualManifestUrlWhenLoggedOutDownloadsThroughDownloadManager() {
        start()
        checkNow()
        // Logged out, and with no URL configured, the check stops and asks for a manifest URL.
        rule.waitForText("尚未配置升级接口地址（UPDATE_CHECK_URL）")
        rule.onNodeWithTag("manifestUrl").performTextInput("https://127.0.0.1:8080/manifest.json")
        // The typed URL is stored as soon as it is entered, before any check runs.
        assertEquals("https://127.0.0.1:8080/manifest.json", AppUpdater.manualManifestUrl(appContext))
        checkNow()
        rule.waitForText("发现新版本 1.4.20，是否下载更新？")
        rule.onNodeWithText("下载更新").performClick()
        rule.waitForText("正在下载安装包…")
        // The host's part: DownloadManager fetches the request into its destination, then broadcasts.
        val manager = shadowOf(appContext.getSystemService(DownloadManager::class.java))
        // The newest request's id is taken as the request count minus one.
        val id = manager.requestCount - 1L
        val request = shadowOf(manager.getRequest(id))
        // Copies the bytes at the request's URI into its destination path, creating the parent
        // directories first.
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
        // The broadcast carries the same id, so the app matches it to its pending download.
        appContext.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        rule.waitForText("下载完成，可以安装")
    }

    @Test
    fun manifestRulesAndChecksum() = runBlocking {
        // The handler reads body on every request, so assigning a new body changes the next
        // manifest served.
        var body = ""
        // The stand-in's loopback certificate (SAN 127.0.0.1), which the test JVM's trust store accepts.
        val der = { name: String -> Base64.getMimeDecoder().decode(File("stubs/$name").readText().replace(Regex("-----[A-Z ]+-----"), "")) }
        // An in-memory PKCS12 store holding the EC key and its certificate under an empty
        // password.
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null)
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(der("loopback.pem").inputStream())
            setKeyEntry("loopback", KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der("loopback.key.pem"))), CharArray(0), arrayOf(cert))
        }
        // Only key managers are given; null trust managers and a null random source leave the
        // defaults in place.
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }.keyManagers, null, null)
        }
        // Port 0 asks the system for a free port, which is read back from server.address.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/m") { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val url = "https://127.0.0.1:${server.address.port}/m"
        try {
            // An http URL is rejected with the https message.
            assertEquals("升级接口地址必须是 https", runCatching { AppUpdater.check(url.replace("https:", "http:")) }.exceptionOrNull()?.message)
            body = """{"versionCode":27,"apkUrl":"https://h/a.apk"}"""
            // A manifest with versionCode 27 counts as up to date, while 28 counts as available.
            // The app's own version code is therefore treated as 27.
            assertEquals(UpdateCheckResult.Latest, AppUpdater.check(url))
            // Relative paths, scheme-less names, http, ftp and file URLs all fail with the same
            // message. Each apk is the assertion message, so a failure names the case.
            for (apk in listOf("/a.apk", "a.apk", "http://h/a.apk", "ftp://h/a.apk", "file:///a.apk")) {
                body = """{"versionCode":28,"apkUrl":"$apk"}"""
                assertEquals(apk, "安装包地址无效", runCatching { AppUpdater.check(url) }.exceptionOrNull()?.message)
            }
            // A sha256 of only whitespace becomes null in the parsed update.
            body = """{"versionCode":28,"apkUrl":"https://h/a.apk","sha256":" "}"""
            val update = (AppUpdater.check(url) as UpdateCheckResult.Available).update
            assertEquals(listOf(28L, "https://h/a.apk", null), listOf(update.versionCode, update.apkUrl, update.sha256))
        } finally {
            // Stops the server with no delay, even if an assertion failed.
            server.stop(0)
        }
        val file = File.createTempFile("app", ".apk").apply { writeText("abc") }
        // A null checksum skips the comparison and accepts the file.
        assertTrue(AppUpdater.verify(file, null))
        // The expected digest is accepted in upper case, so the hex comparison is expected to
        // ignore case.
        assertTrue(AppUpdater.verify(file, "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"))
        // A lower-case value that differs only in its last digit must be rejected.
        assertFalse(AppUpdater.verify(file, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ae"))
    }
}
