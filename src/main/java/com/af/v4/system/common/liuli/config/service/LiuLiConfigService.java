/*
 * Fetches one named JSON configuration with an HTTP GET against the base URL in the liuli.url
 * property. A 404 becomes null, and every other transport or status failure becomes a
 * ServiceException that names the config.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * 琉璃配置中心客户端
 */
@Service
public class LiuLiConfigService {
    private final HttpClient httpClient = HttpClient.newHttpClient();

    private final Environment environment;

    public LiuLiConfigService(Environment environment) {
        this.environment = environment;
    }

    /**
     * 获取配置，配置不存在时返回null
     */
    public JSONObject get(String name) {
        // The name is URL-encoded as one path segment, so a slash becomes %2F and a space becomes
        // + rather than %20. If liuli.url is unset, the base is the text "null", and the request
        // builder rejects that scheme with IllegalArgumentException, which is caught below.
        String url = environment.getProperty("liuli.url") + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        HttpResponse<String> response;
        try {
            response = httpClient.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw new ServiceException("琉璃配置[" + name + "]获取失败：" + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ServiceException("琉璃配置[" + name + "]获取被中断");
        }
        // A missing config is a normal result here, kept apart from the server errors below.
        if (response.statusCode() == 404) {
            return null;
        }
        if (response.statusCode() != 200) {
            throw new ServiceException("琉璃配置[" + name + "]获取失败，状态码：" + response.statusCode());
        }
        // A 200 body must be a JSON object; any other content makes the org.json constructor throw
        // JSONException, which is not wrapped.
        return new JSONObject(response.body());
    }
}
