package app.obnenix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.Uri;

import app.obnenix.shell.LinkPolicy.Decision;

import io.sentry.Breadcrumb;
import io.sentry.SentryEvent;
import io.sentry.protocol.Message;
import io.sentry.protocol.Request;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.User;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    @Test
    public void linkPolicyChecksEngineSchemesThenThePrefixThenOwnHostsBeforeCheckout() throws Exception {
        ShellConfig config = section("{\"appUrl\":\"https://app.example\","
                + "\"internalHosts\":[\"app.example\",\"pay.app.example\"],\"checkoutHosts\":[\"app.example\"]}");
        String prefix = "https://localhost";
        assertEquals(Decision.PASSTHROUGH, decide("about:blank", config, prefix));
        assertEquals(Decision.PASSTHROUGH, decide("data:text/html,x", config, prefix));
        assertEquals(Decision.PASSTHROUGH, decide("/relative", config, prefix));
        assertEquals(Decision.PASSTHROUGH, decide("https://localhost/index.html", config, prefix));
        assertEquals(Decision.EXTERNAL, decide("https://localhost.example/", config, prefix));
        assertEquals(Decision.PASSTHROUGH, decide("https://app.example/x", config, "https://app.example"));
        assertEquals(Decision.STAY, decide("https://pay.app.example/x", config, prefix));
        assertEquals(Decision.CHECKOUT, decide("https://eu.app.example/x", config, prefix));
        assertEquals(Decision.SYSTEM, decide("mailto:ada@example.org", config, null));
        assertEquals(Decision.SYSTEM, decide("intent://scan#Intent;end", config, null));
    }

    @Test
    public void settingsFallBackToTheDefaults() throws Exception {
        for (String broken : new String[] {null, "{not json", "{\"plugins\":{}}"}) {
            ShellConfig config = config(broken);
            assertEquals(Uri.parse(ShellConfig.PRODUCTION_URL), config.appUrl);
            assertEquals("production", config.target);
            assertEquals(Collections.singleton("webapp.example"), config.internalHosts);
            assertTrue(config.checkoutHosts.isEmpty());
            assertEquals("", config.sentryDsn);
            assertFalse(config.sentryInDevelopment);
        }
        ShellConfig empty = section("{\"appUrl\":\"\",\"internalHosts\":[],\"checkoutHosts\":[\"\",\"Stripe.com\"]}");
        assertEquals(Uri.parse(ShellConfig.PRODUCTION_URL), empty.appUrl);
        assertEquals(Collections.singleton("webapp.example"), empty.internalHosts);
        assertEquals(Collections.singletonList("stripe.com"), empty.checkoutHosts);
        assertEquals(Collections.singleton("dev.example"),
                section("{\"appUrl\":\"http://Dev.Example:8080\"}").internalHosts);
    }

    @Test
    public void ownOriginsMatchSchemeAndPortAndCheckoutMatchesWholeLabels() throws Exception {
        ShellConfig config = section("{\"appUrl\":\"https://app.example\",\"checkoutHosts\":[\"stripe.com\"]}");
        assertTrue(config.isInternal(Uri.parse("https://APP.example:443/x")));
        assertFalse(config.isInternal(Uri.parse("http://app.example/x")));
        assertFalse(config.isInternal(Uri.parse("https://app.example:8443/x")));
        assertFalse(config.isInternal(Uri.parse("https://other.example/x")));
        assertFalse(config.isInternal(null));
        assertTrue(config.isInternal(Uri.parse("HTTPS://app.example")));
        assertTrue(section("{\"appUrl\":\"http://app.example:80\"}").isInternal(Uri.parse("http://app.example/")));
        assertEquals("https://app.example", config.appOrigin());

        assertTrue(config.isCheckout(Uri.parse("https://stripe.com/pay")));
        assertTrue(config.isCheckout(Uri.parse("https://checkout.Stripe.com/pay")));
        assertFalse(config.isCheckout(Uri.parse("https://evilstripe.com/pay")));
        assertFalse(config.isCheckout(Uri.parse("mailto:pay@stripe.com")));
    }

    @Test
    public void describeKeepsTheOriginAndAtMostTheFirstSegment() {
        Uri deep = Uri.parse("https://app.example:8443/notes/42/edit?q=secret#top");
        assertEquals("https://app.example:8443", Privacy.describe(deep, false));
        assertEquals("https://app.example:8443/notes/…", Privacy.describe(deep, true));
        assertEquals("https://app.example/notes", Privacy.describe(Uri.parse("https://app.example/notes?q=1"), true));
        assertEquals("https://app.example/", Privacy.describe(Uri.parse("https://app.example"), true));
        assertEquals("mailto:", Privacy.describe(Uri.parse("mailto:ada@example.org"), true));
        assertEquals("", Privacy.describe(Uri.parse("no-scheme"), true));
        assertEquals("", Privacy.describe(null, true));
    }

    @Test
    public void redactRemovesPersonalDataAndLimitsTheLengthAfterReplacement() {
        assertEquals("from [email] and [email]", Privacy.redact("from ada.l+x@example.org and b@mail.example.co.uk"));
        assertEquals("token [jwt] end",
                Privacy.redact("token eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxMjM0NTY3ODkwIn0.dozjgNryP4J3jVmNHl0w5N end"));
        assertEquals("card [card].", Privacy.redact("card 4242 4242-4242 4242."));
        assertEquals("order 123456789012", Privacy.redact("order 123456789012"));
        assertNull(Privacy.redact(null));

        String pad = "x".repeat(190);
        assertEquals(pad + " [email]", Privacy.redact(pad + " ada@example.org"));
        assertEquals("[filtered] (text, 201 chars)", Privacy.redact("y".repeat(201)));

        assertEquals("https://app.example/a", Privacy.stripQuery("https://app.example/a?b=1#c"));
        assertEquals("https://app.example/a", Privacy.stripQuery("https://app.example/a#c?b=1"));
        assertEquals("https://app.example/a", Privacy.stripQuery("https://app.example/a"));
        assertNull(Privacy.stripQuery(null));
    }

    @Test
    public void scrubDropsQueriesCookiesPersonalDataAndConsoleCrumbs() {
        SentryEvent event = new SentryEvent();
        Request request = new Request();
        request.setUrl("https://app.example/notes?id=7");
        request.setQueryString("id=7");
        request.setCookies("session=1");
        request.setHeaders(Collections.singletonMap("Authorization", "Bearer x"));
        event.setRequest(request);
        Message message = new Message();
        message.setFormatted("failed for ada@example.org");
        event.setMessage(message);
        SentryException exception = new SentryException();
        exception.setValue("card 4242424242424242");
        event.setExceptions(Collections.singletonList(exception));
        User user = new User();
        user.setId("u1");
        user.setEmail("ada@example.org");
        user.setIpAddress("10.0.0.1");
        event.setUser(user);

        ShellMonitoring.scrub(event);
        assertEquals("https://app.example/notes", request.getUrl());
        assertNull(request.getQueryString());
        assertNull(request.getCookies());
        assertNull(request.getHeaders());
        assertEquals("failed for [email]", message.getFormatted());
        assertEquals("card [card]", exception.getValue());
        assertEquals("u1", event.getUser().getId());
        assertNull(event.getUser().getEmail());
        assertNull(event.getUser().getIpAddress());

        event.setUser(new User());
        assertNull(ShellMonitoring.scrub(event).getUser());

        Breadcrumb console = new Breadcrumb("x");
        console.setCategory("console");
        assertNull(ShellMonitoring.scrub(console));
        Breadcrumb navigation = new Breadcrumb("to ada@example.org");
        navigation.setData("to", "https://app.example/b?x=1");
        navigation.setData("from", 3);
        Breadcrumb scrubbed = ShellMonitoring.scrub(navigation);
        assertEquals("https://app.example/b", scrubbed.getData("to"));
        assertEquals(3, scrubbed.getData("from"));
        assertEquals("to [email]", scrubbed.getMessage());
    }

    @Test
    public void environmentIsLocalThenDevelopmentUnlessAReleaseBuildTargetsProduction() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        Field shared = ShellConfig.class.getDeclaredField("shared");
        shared.setAccessible(true);
        Object shipped = shared.get(null);
        try {
            shared.set(null, section("{\"target\":\"local\"}"));
            info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            assertEquals("local", AppInfo.environment(app));
            shared.set(null, section("{\"target\":\"production\"}"));
            assertEquals("development", AppInfo.environment(app));
            info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
            assertEquals("production", AppInfo.environment(app));
            shared.set(null, section("{\"target\":\"staging\"}"));
            assertEquals("development", AppInfo.environment(app));
        } finally {
            shared.set(null, shipped);
        }
    }

    private static Decision decide(String url, ShellConfig config, String prefix) {
        return LinkPolicy.decide(Uri.parse(url), config, prefix);
    }

    private static ShellConfig section(String shell) throws Exception {
        return config("{\"plugins\":{\"CognitiveShell\":" + shell + "}}");
    }

    /** Loads the settings from this capacitor.config.json, or from none when it is null. */
    private static ShellConfig config(String json) throws Exception {
        AssetManager assets = mock(AssetManager.class);
        if (json == null) {
            when(assets.open("capacitor.config.json")).thenThrow(new FileNotFoundException());
        } else {
            when(assets.open("capacitor.config.json"))
                    .thenReturn(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        }
        Context context = mock(Context.class);
        when(context.getAssets()).thenReturn(assets);
        Method load = ShellConfig.class.getDeclaredMethod("load", Context.class);
        load.setAccessible(true);
        return (ShellConfig) load.invoke(null, context);
    }
}
