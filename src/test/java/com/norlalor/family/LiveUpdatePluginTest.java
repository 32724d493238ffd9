/*
 * Tests the LiveUpdate plugin's download, apply, confirm, rollback and reset cycle against a local
 * HTTPS server. One server serves the whole class, answering from SERVED by request path. The
 * helpers zip text entries into a bundle, hash it, publish it under "/" plus the version, and call
 * download, waiting with Phone.await because that call ends on another thread. Each test begins
 * with a new process and Phone, and phone.reopen plays a later launch of the app. Results are
 * checked through the bridge's served path, the JSON from current, and the folders under
 * live-bundles in the app's files directory.
 */
package com.norlalor.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

// The JVM's own TLS serves the test's HttpsURLConnection; Robolectric's Conscrypt provider can't.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class LiveUpdatePluginTest {

  /**
   * The path the bridge serves when no downloaded bundle is in use; the reset, rollback and
   * new-binary cases expect to return to it.
   */
  private static final String BUILT_IN = "file:///android_asset/public";
  /**
   * Concurrent because the server's handler threads read it while test threads put bundles into
   * it.
   */
  private static final Map<String, byte[]> SERVED = new ConcurrentHashMap<>();
  private static HttpsServer server;
  private Phone phone;

  /** A bundle server on localhost, with a certificate made for it that this JVM trusts. */
  @BeforeClass
  public static void startServer() throws Exception {
    // The temp file only supplies a unique name; it is deleted so that keytool creates the
    // keystore itself instead of finding an empty file there.
    File store = File.createTempFile("localhost", ".p12");
    store.delete();
    // Uses the keytool of the running JVM to make a self-signed RSA key for localhost, with a
    // subject alternative name so that hostname checks for "localhost" pass.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "password")
        .inheritIO().start();
    // A non-zero exit stops the whole class here, before any test runs.
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, "password".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "password".toCharArray());
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The trust store is the same keystore, so the client trusts the server's own self-signed
    // certificate.
    trustManagers.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    // Every HttpsURLConnection opened afterwards in this JVM uses this context by default.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

    // Port 0 lets the system pick a free port; URLs read it back through getAddress().getPort().
    server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      byte[] body = SERVED.get(exchange.getRequestURI().getPath());
      // Unknown paths get 404, and a length of -1 means no body is sent.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @Before
  public void firstStart() throws Exception {
    Phone.newProcess();
    phone = new Phone();
  }

  /**
   * Arguments alternate entry name and text; for example zip("dist/index.html", "v1") makes one
   * entry. An odd count throws on the missing text.
   */
  private static byte[] zip(String... namesAndTexts) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
        zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Upper-case hex, two characters per byte, so a SHA-256 sum is always 64 characters long.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02X", b));
    return hex.toString();
  }

  /**
   * The JSON is built by concatenation without escaping, so the values must not contain quotes.
   */
  private PluginCall download(String url, String sha256, String version) throws Exception {
    return Phone.await(phone.call("LiveUpdate", "download",
        "{\"url\":\"" + url + "\",\"sha256\":\"" + sha256 + "\",\"version\":\"" + version + "\"}"));
  }

  /** Serves the bundle and asks the plugin to download it, checked against the given sum. */
  private PluginCall download(String version, byte[] bundle, String sha256) throws Exception {
    // The version doubles as the URL path, so each version is served at its own address.
    SERVED.put("/" + version, bundle);
    return download("https://localhost:" + server.getAddress().getPort() + "/" + version, sha256, version);
  }

  /**
   * Downloads a bundle whose index.html holds the version text, then applies it without "now", so
   * it takes effect on the next launch; returns the download path.
   */
  private String installed(String version) throws Exception {
    byte[] bundle = zip("dist/index.html", version, "dist/app.js", "");
    String path = download(version, bundle, sha256(bundle)).getResult().getString("path");
    assertTrue(phone.call("LiveUpdate", "apply", "{\"version\":\"" + version + "\"}").getResult() != null);
    return path;
  }

  private String current() throws Exception {
    return phone.call("LiveUpdate", "current", "{}").getResult().toString();
  }

  private File bundles() {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), "live-bundles");
  }

  @Test
  public void downloadRefusesBadRequestsAndBadBundles() throws Exception {
    // A well-formed but arbitrary 64-character sum, so in the cases below the rejection comes from
    // the other field.
    String sum = "a".repeat(64);
    String url = "https://localhost/a.zip";
    // Plain http, a short sum, a version with a slash, "." and "..": each must end in
    // invalid_request. The version is used as the assertion message so a failure shows which case
    // broke.
    for (String[] bad : new String[][] {
        {"http://localhost/a.zip", sum, "1"}, {url, "abc", "1"}, {url, sum, "a/b"}, {url, sum, "."}, {url, sum, ".."}}) {
      assertEquals(bad[2], "invalid_request", download(bad[0], bad[1], bad[2]).getErrorMessage());
    }
    byte[] good = zip("index.html", "ok");
    assertEquals("checksum_mismatch", download("1", good, "0".repeat(64)).getErrorMessage());
    // An entry that climbs out with "../" must fail the download and leave no file outside the
    // bundle folder.
    byte[] escaping = zip("index.html", "ok", "../escaped.txt", "x");
    assertEquals("download_failed", download("2", escaping, sha256(escaping)).getErrorMessage());
    assertFalse(new File(bundles(), "escaped.txt").exists());
    // Here index.html sits two folders deep and is refused, whereas "dist/index.html" is found, as
    // the next test shows with index.html at the bundle root.
    byte[] twoLevels = zip("a/b/index.html", "deep");
    assertEquals("no_index_html", download("3", twoLevels, sha256(twoLevels)).getErrorMessage());
    // Nothing is served at "/4", so the server answers 404, and a version that never downloaded
    // cannot be applied.
    assertEquals("download_failed",
        download("https://localhost:" + server.getAddress().getPort() + "/4", sum, "4").getErrorMessage());
    assertEquals("not_downloaded", phone.call("LiveUpdate", "apply", "{\"version\":\"4\"}").getErrorMessage());
  }

  @Test
  public void bundleIsDownloadedAppliedConfirmedAndReset() throws Exception {
    assertEquals("{\"version\":\"\",\"shellCode\":10002000,\"pending\":false}", current());
    byte[] bundle = zip("dist/index.html", "v1");
    String path = download("v1", bundle, sha256(bundle)).getResult().getString("path");
    assertEquals(new File(bundles(), "v1").getAbsolutePath(), path);
    assertTrue(new File(path, "index.html").exists());

    // With now true the bridge switches at once, and the bundle stays pending until notifyReady
    // confirms it.
    phone.call("LiveUpdate", "apply", "{\"version\":\"v1\",\"now\":true}");
    assertEquals(path, phone.activity().getBridge().getServedPath());
    assertEquals("{\"version\":\"v1\",\"shellCode\":10002000,\"pending\":true}", current());
    phone.call("LiveUpdate", "notifyReady", "{}");
    assertEquals("{\"version\":\"v1\",\"shellCode\":10002000,\"pending\":false}", current());

    installed("v2");
    phone.call("LiveUpdate", "notifyReady", "{}");
    // v2 was confirmed, and v3 is applied for the next launch, so the bridge serves v3 only after
    // reopen.
    String v3 = installed("v3");
    phone.reopen();
    assertEquals(v3, phone.activity().getBridge().getServedPath());
    // Confirming v3 deletes v1 but keeps v2, the bundle confirmed before it.
    phone.call("LiveUpdate", "notifyReady", "{}");
    assertFalse(new File(bundles(), "v1").exists());
    assertTrue(new File(bundles(), "v2").exists());

    // Reset returns to the built-in bundle, removes the whole live-bundles folder and clears the
    // version.
    phone.call("LiveUpdate", "reset", "{}");
    assertEquals(BUILT_IN, phone.activity().getBridge().getServedPath());
    assertFalse(bundles().exists());
    assertEquals("{\"version\":\"\",\"shellCode\":10002000,\"pending\":false}", current());
  }

  @Test
  public void unconfirmedBundleRollsBackOnTheThirdBoot() throws Exception {
    String v1 = installed("v1");
    phone.call("LiveUpdate", "notifyReady", "{}");
    installed("v2");
    // v2 is applied and never confirmed: it is served on the first two launches, and on the third
    // the app goes back to the confirmed v1 and deletes v2.
    phone.reopen();
    phone.reopen();
    assertEquals(new File(bundles(), "v2").getAbsolutePath(), phone.activity().getBridge().getServedPath());
    phone.reopen();
    assertEquals(v1, phone.activity().getBridge().getServedPath());
    assertEquals("{\"version\":\"v1\",\"shellCode\":10002000,\"pending\":false}", current());
    assertFalse(new File(bundles(), "v2").exists());

    // With the previous bundle gone, the rollback goes to the built-in one.
    installed("v3");
    // Removing v1's index.html makes v1 unusable, so the same three unconfirmed launches of v3
    // must end on the built-in bundle.
    new File(v1, "index.html").delete();
    phone.reopen();
    phone.reopen();
    phone.reopen();
    assertEquals(BUILT_IN, phone.activity().getBridge().getServedPath());
    assertEquals("{\"version\":\"\",\"shellCode\":10002000,\"pending\":false}", current());
  }

  @Test
  public void newBinaryOrStoreBuildDropsAllDownloads() throws Exception {
    installed("v1");
    phone.call("LiveUpdate", "notifyReady", "{}");
    Application app = RuntimeEnvironment.getApplication();
    // Changing the installed versionName makes the next launch look like a new binary.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.3";
    phone.reopen();
    assertEquals(BUILT_IN, phone.activity().getBridge().getServedPath());
    assertFalse(bundles().exists());
    assertEquals("{\"version\":\"\",\"shellCode\":10002000,\"pending\":false}", current());

    installed("v2");
    // forgetDownloads removes the folder and leaves an empty serverBasePath in Capacitor's web
    // view preferences.
    LiveUpdatePlugin.forgetDownloads(app);
    assertFalse(bundles().exists());
    assertEquals("", app.getSharedPreferences("CapWebViewSettings", 0).getString("serverBasePath", null));
  }
}
