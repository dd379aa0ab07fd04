/*
 * Checks the helpers gathered on GameUpdateManager under Robolectric: TLS setup on an OkHttpClient
 * builder, a request description that prints and rebuilds an OkHttp Request, an AppCompat-style
 * tint table with drawable helpers, and a holder of the platform object. Each test builds its own
 * client, table or drawable, so no state passes between tests. The TLS test reads certificates
 * from a PKCS12 truststore under stubs/update-server through a relative path, so it must run from
 * the project root.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;

import com.drasavia.game.R;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.ThemeUtils;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.platform.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameUpdateManagerTest {

    /**
     * installSystemTrust must leave the builder with both a trust manager and a socket factory.
     * The accepted issuers must include a certificate whose subject names the update host, so that
     * host's server chain can be verified.
     */
    @Test
    public void systemTrustIsInstalledOnTheBuilder() throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        GameUpdateManager.installSystemTrust(builder);
        OkHttpClient client = builder.build();
        X509Certificate[] issuers = client.x509TrustManager().getAcceptedIssuers();
        assertTrue(Arrays.stream(issuers).anyMatch(c -> c.getSubjectDN().getName().contains("center.update.example")));
        assertTrue(client.sslSocketFactory() != null);
    }

    /**
     * installLenientTls swaps in DomainHostnameVerifier and DomainTrustManager. Hostname
     * verification rejects both an unrelated name and a null name, while the certificate check
     * decides by the domain named in the server certificate.
     */
    @Test
    public void lenientTlsInstallsDomainRules() throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        GameUpdateManager.installLenientTls(builder);
        OkHttpClient client = builder.build();
        assertTrue(client.hostnameVerifier() instanceof DomainHostnameVerifier);
        DomainTrustManager trust = (DomainTrustManager) client.x509TrustManager();
        assertFalse(client.hostnameVerifier().verify("xupdate-server.example", null));
        assertFalse(client.hostnameVerifier().verify(null, null));
        trust.checkServerTrusted(new X509Certificate[0], "RSA");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/update-server/truststore.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        // Two certificates from the truststore probe the domain rule: one for a host outside the
        // allowed domain, and one whose name holds the domain text behind an extra leading letter.
        X509Certificate standin = (X509Certificate) store.getCertificate("standin");
        try {
            // trusted by the system trust store, but outside gamehost.example
            trust.checkServerTrusted(new X509Certificate[]{standin}, "RSA");
            fail();
        } catch (IllegalArgumentException e) {
            // The message names the domain taken from the certificate, because no host name is
            // passed to checkServerTrusted.
            assertEquals("不允许连接到未知域名: center.update.example", e.getMessage());
        }
        try {
            // the domain text inside a longer name
            trust.checkServerTrusted(new X509Certificate[]{(X509Certificate) store.getCertificate("lookalike")}, "RSA");
            fail();
        } catch (IllegalArgumentException e) {
            // A plain suffix or substring test would accept this name; the rule must match the
            // domain as a whole label, so a longer name ending in the same text still fails.
            assertEquals("不允许连接到未知域名: xgamehost.example", e.getMessage());
        }
    }

    /**
     * The five-argument constructor holds the url, method, headers, body and tag map. toString
     * follows OkHttp's Request format, printing headers as name:value pairs and tags keyed by
     * their class.
     */
    @Test
    public void requestDescriptionPrintsAndRebuilds() {
        HttpUrl url = HttpUrl.get("https://center.update.example/server/getHotfixVersion");
        Headers headers = Headers.of("Accept", "application/json", "X-Client", "shell");
        RequestBody body = RequestBody.create("{}", MediaType.get("application/json"));
        GameUpdateManager description = new GameUpdateManager(url, "POST", headers, body,
                Collections.singletonMap(String.class, "check"));
        assertEquals("Request{method=POST, url=" + url + ", headers=[Accept:application/json, X-Client:shell],"
                + " tags={class java.lang.String=check}}", description.toString());
        // toBuilder must carry every part across: the body is the very same instance rather than a
        // copy, and the String tag can be read back by its class.
        Request request = description.toBuilder().build();
        assertEquals(url, request.url());
        assertEquals("POST", request.method());
        assertSame(body, request.body());
        assertEquals(headers, request.headers());
        assertEquals("check", request.tag(String.class));
    }

    /**
     * getTintList maps a drawable resource id to a ColorStateList built for that widget kind. Edit
     * text and radio buttons get state lists, the tab indicator and the spinner get a single
     * colour, and an id it does not list, such as the star, gets null.
     */
    @Test
    public void tintTableGivesListedColourLists() {
        Context context = RuntimeEnvironment.getApplication();
        GameUpdateManager table = new GameUpdateManager();
        ColorStateList edit = table.getTintList(context, R.drawable.abc_edit_text_material);
        assertEquals(0xFFBDBDBD, edit.getColorForState(ThemeUtils.DISABLED_STATE_SET, 0));
        assertEquals(0xFF1E88E5, edit.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, 0));
        ColorStateList check = table.getTintList(context, R.drawable.abc_btn_radio_material);
        assertEquals(0xFF1E88E5, check.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        assertEquals(0xFF424242, table.getTintList(context, R.drawable.abc_tab_indicator_material).getDefaultColor());
        assertEquals(0xFF424242, table.getTintList(context, R.drawable.abc_spinner_mtrl_am_alpha).getDefaultColor());
        assertNull(table.getTintList(context, R.drawable.abc_star_black_48dp));
        // createButtonTint uses the given colour as the list's default.
        ColorStateList button = GameUpdateManager.createButtonTint(context, 0xFF00FF00);
        assertEquals(0xFF00FF00, button.getDefaultColor());

        // createStarLayers stacks the background, secondary progress and progress layers in that
        // order, using the ids a rating bar looks up; the top layer must be a bitmap.
        LayerDrawable stars = GameUpdateManager.createStarLayers(new ResourceManagerInternal(), context, android.R.dimen.app_icon_size);
        assertEquals(3, stars.getNumberOfLayers());
        assertEquals(android.R.id.background, stars.getId(0));
        assertEquals(android.R.id.secondaryProgress, stars.getId(1));
        assertEquals(android.R.id.progress, stars.getId(2));
        assertTrue(stars.getDrawable(2) instanceof BitmapDrawable);

        ColorDrawable drawable = new ColorDrawable(0xFFFFFFFF);
        // A null mode falls back to SRC_IN, so the drawable ends up with a SRC_IN filter of the
        // given colour; PorterDuffColorFilter equality compares both the colour and the mode.
        GameUpdateManager.applyColorFilter(drawable, 0xFF123456, null);
        assertEquals(new PorterDuffColorFilter(0xFF123456, PorterDuff.Mode.SRC_IN), drawable.getColorFilter());
    }

    /**
     * Built from TaskRunner.INSTANCE, the object stores the Platform.get() instance itself in
     * extras. UpdateErrorTask.run hands its stored Typeface to the consumer unchanged; the count
     * argument plays no part in this check.
     */
    @Test
    public void taskRunnerHolderAndTypefaceTask() {
        assertSame(Platform.get(), new GameUpdateManager(TaskRunner.INSTANCE).extras);
        Typeface[] applied = new Typeface[1];
        new UpdateErrorTask((app.font.TypefaceConsumer) typeface -> applied[0] = typeface, Typeface.DEFAULT_BOLD, 3).run();
        assertSame(Typeface.DEFAULT_BOLD, applied[0]);
    }
}
