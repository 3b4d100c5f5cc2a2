/*
 * 琉璃配置中心的替身（stand-in），不是真正的配置中心：
 * GET /{name} 返回 {dir}/{name}.json 的内容（200，JSON），文件不存在时返回 404。
 * 只绑定 127.0.0.1。启动：java stubs/LiuLiServer.java PORT DIR
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 琉璃配置中心替身
 */
public class LiuLiServer {

    private LiuLiServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("LiuLi stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * 在给定端口启动（0为任意空闲端口），从dir目录读取配置
     */
    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1) + ".json");
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
