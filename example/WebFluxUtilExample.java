/*
 * Starts a Reactor Netty server on localhost that answers every request through WebFluxUtil. A
 * request with no usable token gets a 401 JSON fail body. Any other request gets a plain-text
 * report of server name, client IP, ajax flag, token, and a sample URL whose page and size come
 * from the request.
 */
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.bdf.util.webflux.WebFluxUtil;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;

import reactor.netty.http.server.HttpServer;

/** 示例：启动Reactor Netty服务，用WebFluxUtil回答每个请求 */
public class WebFluxUtilExample {

    public static void main(String[] args) {
        // The port comes from the first argument, else 8080. A non-numeric argument makes parseInt
        // throw before the server starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpHandler handler = (request, response) -> {
            String token = WebFluxUtil.getTokenString(request, "token");
            if (StringUtil.isBlank(token)) {
                return WebFluxUtil.writeFailToResponse(response, HttpStatus.UNAUTHORIZED, "缺少token");
            }
            String url = WebFluxUtil.replaceParamsOfUrl("http://localhost/list?page=1&size=10", request, List.of("page", "size"));
            return WebFluxUtil.writePlainToResponse(response, HttpStatus.OK,
                    "server=" + WebFluxUtil.getServerName(request) + "\n"
                    + "ip=" + WebFluxUtil.getRealRemoteIp(request) + "\n"
                    + "ajax=" + WebFluxUtil.isAjax(request) + "\n"
                    + "token=" + token + "\n"
                    + "url=" + url + "\n");
        };
        // bindNow binds synchronously, and blocking on onDispose keeps the main thread alive until
        // the server shuts down.
        HttpServer.create().host("localhost").port(port)
                .handle(new ReactorHttpHandlerAdapter(handler))
                .bindNow()
                .onDispose()
                .block();
    }
}
