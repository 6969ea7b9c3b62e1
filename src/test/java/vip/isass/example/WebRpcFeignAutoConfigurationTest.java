/*
 * Boots the library inside a Spring Boot context and drives a Feign client against a local
 * HttpServer to check header forwarding, translation of error replies into UnifiedException, and
 * multipart decoding. The server is started before the context, so its random port can fill the
 * remote.url placeholder of the client. Its single handler echoes request headers, replies with a
 * chosen status, or returns a fixed multipart body, depending on the path. Three provider beans
 * cover the override, keep and unsupported cases.
 */
package vip.isass.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

import vip.isass.core.exception.UnifiedException;
import vip.isass.core.exception.code.StatusMessageEnum;
import vip.isass.core.web.header.AdditionalRequestHeaderProvider;

/**
 * 以应用的方式加载本库，远程服务为本机的 HttpServer
 */
@SpringBootTest(classes = WebRpcFeignAutoConfigurationTest.App.class)
class WebRpcFeignAutoConfigurationTest {

    /**
     * Multipart body with boundary b: a.txt holding AAA, then b.bin holding BB, closed by the
     * --b-- terminator.
     */
    private static final String MULTIPART = "--b\r\nContent-Disposition: form-data; name=\"a\"; filename=\"a.txt\"\r\n\r\nAAA\r\n"
            + "--b\r\nContent-Disposition: form-data; name=\"b\"; filename=\"b.bin\"\r\n\r\nBB\r\n--b--\r\n";

    /**
     * Static because the static property source creates it before any test instance exists, and
     * the after-all hook stops it.
     */
    private static HttpServer server;

    @Autowired
    private Remote remote;

    @SpringBootApplication
    @Import(Providers.class)
    static class App {
    }

    @FeignClient(name = "remote", url = "${remote.url}")
    interface Remote {

        @GetMapping("/headers")
        String headers();

        @PostMapping("/status/{code}")
        String status(@PathVariable("code") int code, @RequestBody String body);

        @GetMapping("/files")
        MultipartFile[] files();
    }

    /**
     * Record components named getHeaderName and override double as the interface's getHeaderName()
     * and override() methods, so only support and getValue need bodies.
     */
    record Provider(String getHeaderName, boolean override, boolean supported) implements AdditionalRequestHeaderProvider {

        @Override
        public boolean support(String method, String url) {
            return supported;
        }

        @Override
        public String getValue() {
            return "provided";
        }
    }

    /**
     * One provider per case: one that overrides an incoming header, one that keeps an incoming
     * header, and one that never applies because support returns false.
     */
    @Configuration
    static class Providers {

        @Bean
        Provider overrideProvider() {
            return new Provider("X-Override", true, true);
        }

        @Bean
        Provider keptProvider() {
            return new Provider("X-Kept", false, true);
        }

        @Bean
        Provider unsupportedProvider() {
            return new Provider("X-Never", true, false);
        }
    }

    @DynamicPropertySource
    static void remoteUrl(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reads back when the URL is
        // registered.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", WebRpcFeignAutoConfigurationTest::answer);
        server.start();
        registry.add("remote.url", () -> "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        if (path.startsWith("/status/")) {
            status = Integer.parseInt(path.substring("/status/".length()));
            body = exchange.getRequestBody().readAllBytes();
        } else if (path.equals("/files")) {
            exchange.getResponseHeaders().add("Content-Type", "multipart/form-data; boundary=b");
            body = MULTIPART.getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // The header map is sorted by TreeMap and lowercased so checks are case-insensitive
            // and stable; e.g. ISASS-Authorization: token appears as isass-authorization=[token].
            body = new TreeMap<>(exchange.getRequestHeaders()).toString().toLowerCase().getBytes(StandardCharsets.UTF_8);
        }
        // A length of -1 tells HttpServer that no body follows; otherwise the exact length is
        // sent.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String headersSeenWith(MockHttpServletRequest incoming) {
        // Binds the mock request as the current request so its headers can be forwarded; null
        // leaves no request bound.
        RequestContextHolder.setRequestAttributes(incoming == null ? null : new ServletRequestAttributes(incoming));
        try {
            return remote.headers();
        } finally {
            // Reset in finally so a bound request never leaks into a later call or test.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void headersTravel() {
        MockHttpServletRequest incoming = new MockHttpServletRequest();
        incoming.addHeader("ISASS-Authorization", "token");
        incoming.addHeader("X-Kept", "incoming");
        String seen = headersSeenWith(incoming);
        // The incoming authorization header is forwarded, and the overriding provider's value is
        // added.
        assertTrue(seen.contains("isass-authorization=[token]"), seen);
        assertTrue(seen.contains("x-override=[provided]"), seen);
        // With X-Kept already on the incoming request, the test expects no X-Kept at all: the
        // non-overriding provider adds nothing, and the unsupported provider never applies.
        assertFalse(seen.contains("x-kept") || seen.contains("x-never"), seen);

        // An empty request and no bound request behave alike: both providers whose support returns
        // true add their value, and no authorization header is forwarded.
        for (String lacking : new String[]{headersSeenWith(new MockHttpServletRequest()), headersSeenWith(null)}) {
            assertTrue(lacking.contains("x-kept=[provided]") && lacking.contains("x-override=[provided]"), lacking);
            assertFalse(lacking.contains("isass-authorization") || lacking.contains("x-never"), lacking);
        }
    }

    private UnifiedException failed(int status, String body) {
        return assertThrows(UnifiedException.class, () -> remote.status(status, body));
    }

    @Test
    void remoteErrorsBecomeUnifiedException() {
        // Empty error bodies for 500 and 599 map to FEIGN_ERROR (10500), with a message naming the
        // method key and the HTTP status.
        for (int status : new int[]{500, 599}) {
            UnifiedException e = failed(status, "");
            assertEquals(StatusMessageEnum.FEIGN_ERROR.getStatus(), e.getStatus());
            assertTrue(e.getMessage().contains("Remote#status(int,String)") && e.getMessage().contains(String.valueOf(status)), e.getMessage());
        }
        // A 404 maps to NOT_FOUND_404 instead.
        assertEquals(StatusMessageEnum.NOT_FOUND_404.getStatus(), failed(404, "").getStatus());

        // A body shaped like Resp supplies the exception's status and message directly: 4001 and
        // bad.
        UnifiedException resp = failed(500, "{\"success\":false,\"status\":4001,\"message\":\"bad\"}");
        assertEquals(4001, resp.getStatus());
        assertEquals("bad", resp.getMessage());

        // JSON without Resp fields gives FAIL (400), with the raw body as the message.
        UnifiedException plain = failed(599, "{\"other\":1}");
        assertEquals(StatusMessageEnum.FAIL.getStatus(), plain.getStatus());
        assertEquals("{\"other\":1}", plain.getMessage());

        // A body that is not JSON falls back to FEIGN_ERROR with the method key.
        UnifiedException unreadable = failed(500, "not json");
        assertEquals(StatusMessageEnum.FEIGN_ERROR.getStatus(), unreadable.getStatus());
        assertTrue(unreadable.getMessage().contains("Remote#status(int,String)"), unreadable.getMessage());
    }

    @Test
    void multipartResponseDecodesIntoFiles() throws IOException {
        MultipartFile[] files = remote.files();
        // Parts decode in body order, each keeping its filename and content bytes.
        assertEquals(2, files.length);
        assertEquals("a.txt", files[0].getOriginalFilename());
        assertArrayEquals("AAA".getBytes(), files[0].getBytes());
        assertEquals("b.bin", files[1].getOriginalFilename());
        assertArrayEquals("BB".getBytes(), files[1].getBytes());
    }
}
