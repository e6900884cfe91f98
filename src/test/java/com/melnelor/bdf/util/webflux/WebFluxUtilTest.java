package com.melnelor.bdf.util.webflux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpResponse;

import reactor.core.publisher.Mono;

class WebFluxUtilTest {
    /**
     * Base URL whose page=1 and size=10 the replace tests overwrite.
     */
    private static final String URL = "http://localhost/list?page=1&size=10";

    @Test
    void serverNameIsHostWithoutPortElseLocalAddress() {
        // The port in the Host header is dropped; with no Host header the local address is used
        // instead.
        assertEquals("example.com", WebFluxUtil.getServerName(MockServerHttpRequest.get("/").header("Host", "example.com:8080").build()));
        MockServerHttpRequest noHost = MockServerHttpRequest.get("/").localAddress(new InetSocketAddress("127.0.0.2", 80)).build();
        assertEquals("127.0.0.2", WebFluxUtil.getServerName(noHost));
    }

    @Test
    void replacesNamedParamsWithRequestValues() {
        MockServerHttpRequest request = MockServerHttpRequest.get("/?page=3&size=20").build();
        assertEquals("http://localhost/list?page=3&size=20", WebFluxUtil.replaceParamsOfUrl(URL, request, List.of("page", "size")));
        // Replacing a single parameter moves it to the end, so page=3 lands after size=10.
        assertEquals("http://localhost/list?size=10&page=3", WebFluxUtil.replaceParamOfUrl(URL, request, "page"));
    }

    @Test
    void replaceKeepsUrlWhenNothingToReplace() {
        MockServerHttpRequest request = MockServerHttpRequest.get("/?page=3").build();
        // A null URL gives null, and an empty name list returns the URL unchanged.
        assertNull(WebFluxUtil.replaceParamsOfUrl(null, request, List.of("page")));
        assertEquals(URL, WebFluxUtil.replaceParamsOfUrl(URL, request, List.of()));
        // The request has no size parameter, so size=10 stays as it is.
        assertEquals(URL, WebFluxUtil.replaceParamOfUrl(URL, request, "size"));
    }

    @Test
    void writesStatusContentTypeAndUtf8Body() {
        // The HTML and plain types carry charset utf-8 while JSON has none; the Chinese text shows
        // the body round-trips as UTF-8.
        assertWritten(HttpStatus.OK, "text/html;charset=utf-8", "<b>你好</b>", r -> WebFluxUtil.writeHtmlToResponse(r, HttpStatus.OK, "<b>你好</b>"));
        assertWritten(HttpStatus.OK, "text/plain;charset=utf-8", "你好", r -> WebFluxUtil.writePlainToResponse(r, HttpStatus.OK, "你好"));
        assertWritten(HttpStatus.CREATED, "application/json", "{}", r -> WebFluxUtil.writeJsonToResponse(r, HttpStatus.CREATED, "{}"));
    }

    @Test
    void writesWrappedResultAsJson() {
        // The quotes in the message come out escaped as \" in the JSON, with status written before
        // message.
        assertWritten(HttpStatus.UNAUTHORIZED, "application/json", "{\"status\":\"fail\",\"message\":\"说\\\"不\\\"\"}",
                r -> WebFluxUtil.writeFailToResponse(r, HttpStatus.UNAUTHORIZED, "说\"不\""));
        assertWritten(HttpStatus.INTERNAL_SERVER_ERROR, "application/json", "{\"status\":\"error\",\"message\":\"出错\"}",
                r -> WebFluxUtil.writeErrorToResponse(r, HttpStatus.INTERNAL_SERVER_ERROR, "出错"));
    }

    @Test
    void realRemoteIpTakesFirstUsableHeaderElseRemoteAddress() {
        assertEquals("10.0.0.1", ip("X-Forwarded-For", "10.0.0.1", "Proxy-Client-IP", "10.0.0.2"));
        assertEquals("10.0.0.1", ip("X-Forwarded-For", "10.0.0.1, 10.0.0.5"));
        assertEquals("10.0.0.2", ip("X-Forwarded-For", "unknown", "Proxy-Client-IP", "10.0.0.2"));
        assertEquals("10.0.0.3", ip("Proxy-Client-IP", "", "WL-Proxy-Client-IP", "10.0.0.3"));
        assertEquals("10.0.0.9", ip("X-Forwarded-For", "", "Proxy-Client-IP", "unknown"));
    }

    @Test
    void ajaxWhenRequestedWithIsXmlHttpRequest() {
        assertTrue(WebFluxUtil.isAjax(MockServerHttpRequest.get("/").header("X-Requested-With", "XMLHttpRequest").build()));
        assertFalse(WebFluxUtil.isAjax(MockServerHttpRequest.get("/").build()));
    }

    @Test
    void tokenFromHeaderThenQueryThenCookie() {
        HttpCookie cookie = new HttpCookie("token", "c");
        // Lookup order is header, then query, then cookie. A blank header (" ") is skipped, so the
        // query value q wins over the cookie.
        assertEquals("c", WebFluxUtil.getTokenString(MockServerHttpRequest.get("/").cookie(cookie).build(), "token"));
        assertEquals("q", WebFluxUtil.getTokenString(MockServerHttpRequest.get("/?token=q").header("token", " ").cookie(cookie).build(), "token"));
        assertEquals("h", WebFluxUtil.getTokenString(MockServerHttpRequest.get("/?token=q").header("token", "h").cookie(cookie).build(), "token"));
    }

    private static String ip(String... headers) {
        MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get("/").remoteAddress(new InetSocketAddress("10.0.0.9", 5000));
        // The arguments must hold an even count, read as alternating header name and value.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return WebFluxUtil.getRealRemoteIp(request.build());
    }

    private static void assertWritten(HttpStatus status, String contentType, String body, Function<MockServerHttpResponse, Mono<Void>> write) {
        MockServerHttpResponse response = new MockServerHttpResponse();
        // The returned Mono is lazy; without block nothing would be written before the assertions
        // run.
        write.apply(response).block();
        assertEquals(status, response.getStatusCode());
        assertEquals(contentType, response.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE));
        assertEquals(body, response.getBodyAsString().block());
    }
}
