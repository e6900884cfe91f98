/*
 * Static helpers for Spring WebFlux handlers that read values from a ServerHttpRequest (host name,
 * client IP, AJAX flag, token) and write a status, content type and UTF-8 body to a
 * ServerHttpResponse. Every write helper ends in writeToResponse; the error and fail variants
 * first pass the text through Result before sending it as JSON. The URL helpers chain down to the
 * MultiValueMap overload, which copies chosen query values from the request into a target URL. No
 * state is kept between calls.
 */
package com.melnelor.bdf.util.webflux;

import com.melnelor.bdf.base.common.result.Result;
import com.melnelor.bdf.util.base.CollectionUtil;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.bdf.util.base.WebUtil;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

public class WebFluxUtil extends WebUtil {
    public static final String REQUEST_HEADER_NAME_AJAX = "X-Requested-With";
    public static final String REQUEST_HEADER_VALUE_AJAX = "XMLHttpRequest";

    /**
     * Strips any port from the Host header, e.g. "host:8080" gives "host". With no Host header it
     * falls back to the local socket's IP, and returns null if that is also absent.
     */
    public static String getServerName(ServerHttpRequest request) {
        String hostName = request.getHeaders().getFirst("Host");
        if (hostName != null) {
            int index = hostName.lastIndexOf(":");
            // Comparing with the last "]" keeps IPv6 literals intact: "[::1]:8080" becomes
            // "[::1]", while "[::1]" stays unchanged because its last colon comes before the
            // bracket.
            if (index > 0 && index > hostName.lastIndexOf("]")) {
                hostName = hostName.substring(0, index);
            }
        } else {
            InetSocketAddress serverAddress = request.getLocalAddress();
            if (serverAddress != null) {
                hostName = serverAddress.getAddress().getHostAddress();
            }
        }
        return hostName;
    }

    /**
     * 对url中的URL参数进行变量替换
     *
     * @param url            要替换的URL
     * @param request        请求对象，动态参数从该请求对象中获取
     * @param dynamicParameter 动态参数
     */
    public static String replaceParamOfUrl(String url, ServerHttpRequest request, String dynamicParameter) {
        return replaceParamsOfUrl(url, request, Arrays.asList(dynamicParameter));
    }

    /**
     * 对url中的URL参数进行变量替换
     *
     * @param url            要替换的URL
     * @param request        请求对象，动态参数从该请求对象中获取
     * @param dynamicParameters 动态参数
     */
    public static String replaceParamsOfUrl(String url, ServerHttpRequest request, List<String> dynamicParameters) {
        // Only the request's query string is used as the source; form or body parameters are not
        // consulted.
        MultiValueMap<String, String> requestParams=request.getQueryParams();
        return replaceParamsOfUrl(url, requestParams, dynamicParameters);
    }

    /**
     * 对url中的URL参数进行变量替换
     *
     * @param url                要替换的URL
     * @param requestParams 请求参数，动态参数的值从中获取
     * @param dynamicParameters     动态参数
     */
    public static String replaceParamsOfUrl(String url, MultiValueMap<String, String> requestParams, List<String> dynamicParameters) {
        if (url == null) {
            return null;
        }
        // An empty parameter list returns the URL untouched, without parsing it.
        if (CollectionUtil.isEmpty(dynamicParameters)) {
            return url;
        }
        // fromHttpUrl accepts only http or https URLs and throws IllegalArgumentException for any
        // other input.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        dynamicParameters.stream().forEach((dynamicParamName) -> {
            // Only the first value of a repeated request parameter is used; names missing from the
            // request leave the URL's existing value as is.
            String dynamicParamValue = requestParams.getFirst(dynamicParamName);
            if (dynamicParamValue != null) {
                builder.replaceQueryParam(dynamicParamName, dynamicParamValue);
            }
        });
        // build() does not encode, so values are written into the URL exactly as received.
        return builder.build().toString();
    }


    /**
     * 将内容输出到response
     *
     * @param mediaType     Header中的ContentType
     */
    public static Mono<Void> writeToResponse(ServerHttpResponse serverHttpResponse, HttpStatus httpStatus, String mediaType, String content) {
        // Status and header must be set before writeWith, because they cannot change once the
        // response is committed.
        serverHttpResponse.setStatusCode(httpStatus);
        // add appends, so a Content-Type set earlier stays alongside this one rather than being
        // replaced.
        serverHttpResponse.getHeaders().add(HttpHeaders.CONTENT_TYPE, mediaType);
        // The body is always encoded as UTF-8, whatever charset mediaType declares.
        DataBuffer buffer =serverHttpResponse.bufferFactory().wrap(content.getBytes(StandardCharsets.UTF_8));
        return serverHttpResponse.writeWith(Mono.just(buffer));
    }

    /**
     * 将Html类型内容输出到response
     */
    public static Mono<Void> writeHtmlToResponse(ServerHttpResponse serverHttpResponse, HttpStatus httpStatus, String content) {
        return writeToResponse(serverHttpResponse, httpStatus, "text/html;charset=utf-8", content);
    }

    /**
     * 将文本类型内容输出到response
     */
    public static Mono<Void> writePlainToResponse(ServerHttpResponse serverHttpResponse, HttpStatus httpStatus, String content) {
        return writeToResponse(serverHttpResponse, httpStatus, "text/plain;charset=utf-8", content);
    }

    /**
     * 将json类型内容输出到response
     */
    public static Mono<Void> writeJsonToResponse(ServerHttpResponse serverHttpResponse, HttpStatus httpStatus, String content) {
        return writeToResponse(serverHttpResponse, httpStatus, "application/json", content);
    }

    /**
     * 将封装后的Result对象以json格式输出到response
     */
    public static Mono<Void> writeErrorToResponse(ServerHttpResponse serverHttpResponse, HttpStatus httpStatus, String content) {
        return writeJsonToResponse(serverHttpResponse, httpStatus, Result.error(content));
    }

    /**
     * 将封装后的Result对象以json格式输出到response
     */
    public static Mono<Void> writeFailToResponse(ServerHttpResponse serverHttpResponse, HttpStatus httpStatus, String content) {
        return writeJsonToResponse(serverHttpResponse, httpStatus, Result.fail(content));
    }


    /**
     * 获取用户真实IP地址，依次从X-Forwarded-For（多级代理时取第一个地址）、Proxy-Client-IP、WL-Proxy-Client-IP请求头中获取，
     * 均为空或unknown时取连接的远程地址
     */
    public static String getRealRemoteIp(ServerHttpRequest request) {
        HttpHeaders headers = request.getHeaders();
        String ip = headers.getFirst("X-Forwarded-For");
        if (ip != null && ip.contains(",")) {
            ip = ip.split(",")[0].trim();
        }
        // Each fallback runs only when the previous header is missing, empty or "unknown" in any
        // case.
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = headers.getFirst("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = headers.getFirst("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            // As a last resort, uses the TCP peer address, which is the nearest proxy when there
            // is one.
            ip = request.getRemoteAddress().getAddress().getHostAddress();
        }

        return ip;
    }

    /**
     * 判断请求是否ajax请求
     */
    public static boolean isAjax(ServerHttpRequest request) {
        String requestedWith = request.getHeaders().getFirst(REQUEST_HEADER_NAME_AJAX);
        // A missing header gives false, because equalsIgnoreCase(null) is false.
        return REQUEST_HEADER_VALUE_AJAX.equalsIgnoreCase(requestedWith);
    }

    /**
     * Looks in the header first, then the query parameter, then the cookie with the same name; a
     * blank value passes on to the next source.
     */
    public static String getTokenString(ServerHttpRequest request, String tokenName) {
        String token = request.getHeaders().getFirst(tokenName);
        if (StringUtil.isBlank(token)) {
            token = request.getQueryParams().getFirst(tokenName);
        }
        if (StringUtil.isBlank(token)) {
            //获取请求中指定名称的Cookies
            HttpCookie tokenCookie = request.getCookies().getFirst(tokenName);
            if (tokenCookie != null) {
                // A cookie with a blank value is still returned, since no further check follows.
                // If all three sources are absent, the result is null.
                token = tokenCookie.getValue();
            }
        }
        return token;
    }
}
